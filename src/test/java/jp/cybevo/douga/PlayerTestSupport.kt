/*
 * Helpers shared by the Robolectric UI tests: writing playable test files, stepping the main
 * looper until a condition holds, answering the activity's document pickers, finding the
 * PlayerView, opening a practice screen from home, and resetting the view model factory between
 * tests.
 */
package jp.cybevo.douga

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import androidx.activity.viewModels
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.core.view.children
import androidx.lifecycle.ViewModelProvider
import androidx.test.ext.junit.rules.ActivityScenarioRule
import androidx.media3.ui.PlayerView
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.TimeUnit
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/**
 * Writes an A-law WAV (8 kHz, mono) and returns its file Uri. Robolectric has no A-law decoder, so
 * the player runs on its own clock, which moves only with the main looper, rather than racing
 * through a shadow AudioTrack.
 */
fun writeWav(file: File, seconds: Int = 10): Uri {
    // One byte per sample at 8,000 samples a second, so the default 10 seconds gives 80,000 data
    // bytes.
    val dataSize = 8_000 * seconds
    // A standard 44-byte RIFF/WAVE header; the RIFF size is the file length minus 8, that is, the
    // 36 header bytes after it plus the data.
    val header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
        .put("RIFF".toByteArray()).putInt(36 + dataSize).put("WAVEfmt ".toByteArray())
        .putInt(16).putShort(6).putShort(1).putInt(8_000).putInt(8_000).putShort(1).putShort(8)
        .put("data".toByteArray()).putInt(dataSize)
    file.writeBytes(header.array() + ByteArray(dataSize))
    return Uri.fromFile(file)
}

/** Runs the main looper in 10 ms steps, while the player's own thread works, until [condition] holds. */
fun idleUntil(condition: () -> Boolean) {
    // At most 1,000 rounds of 10 ms, about 10 seconds of looper time, before failing.
    repeat(1_000) {
        if (condition()) return
        ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS)
        // The short real sleep gives the player's own thread time to handle what the looper step
        // sent it.
        Thread.sleep(2)
    }
    error("condition not met")
}

/** Answers the document picker the activity started last: with the Uris, or cancelled when there are none. */
fun Activity.answerPicker(vararg uris: Uri) {
    val request = shadowOf(this).nextStartedActivityForResult
    val data = Intent().apply {
        // One Uri goes in data, several go in ClipData as multi-select pickers return them, and
        // none gives RESULT_CANCELED.
        if (uris.size == 1) data = uris[0]
        if (uris.size > 1) clipData = ClipData.newRawUri(null, uris[0]).apply { uris.drop(1).forEach { addItem(ClipData.Item(it)) } }
    }
    shadowOf(this).receiveResult(request.intent, if (uris.isEmpty()) Activity.RESULT_CANCELED else Activity.RESULT_OK, data)
}

/**
 * Searches depth-first and returns the first PlayerView found, or null.
 */
fun View.findPlayerView(): PlayerView? =
    this as? PlayerView ?: (this as? ViewGroup)?.children?.firstNotNullOfOrNull { it.findPlayerView() }

typealias MainRule = AndroidComposeTestRule<ActivityScenarioRule<MainActivity>, MainActivity>

/**
 * viewModels() is scoped to the activity, so this is the same instance the app's viewModel()
 * default receives.
 */
val MainRule.model get() = activity.viewModels<PlayerViewModel>().value

/** From home, opens the practice screen of [kind] and picks the files there. */
fun MainRule.practice(kind: MediaKind, vararg uris: Uri) {
    onNodeWithText(if (kind == MediaKind.VIDEO) "動画で練習" else "音楽で練習").performClick()
    onNodeWithText(if (kind == MediaKind.VIDEO) "動画を選ぶ" else "音楽を選ぶ").performClick()
    activity.answerPicker(*uris)
    waitForIdle()
}

/**
 * AndroidViewModelFactory keeps the first Application it is given in a static field, which outlives
 * a Robolectric test: cleared before each launch, every test's PlayerViewModel gets its own.
 */
class FreshViewModelFactory : ExternalResource() {
    override fun before() {
        // Setting the private static field to null makes the next factory lookup build a new one
        // with the current Application.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
    }
}
