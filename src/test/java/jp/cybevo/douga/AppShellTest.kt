/*
 * Exercises the home screen, the history list and backup export and import through MainActivity
 * under Robolectric. Each test gets a fresh view model and real files from a temporary folder, and
 * it answers the activity's pickers with their file Uris. Results are read from the model, the
 * rendered nodes and the latest toast.
 */
package jp.cybevo.douga

import android.net.Uri
import androidx.compose.ui.test.getBoundsInRoot
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class AppShellTest {
    /**
     * Order 0 clears the cached factory before the order 1 rule launches the activity, so no model
     * from an earlier test leaks in.
     */
    @get:Rule(order = 0) val fresh = FreshViewModelFactory()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()
    @get:Rule val folder = TemporaryFolder()

    /**
     * A getter, so each use reads the activity's current model.
     */
    private val model get() = compose.model

    /** Opens a video, lets it play for a second and goes back home, which saves its position. */
    private fun practiseVideo(name: String) {
        compose.practice(MediaKind.VIDEO, writeWav(folder.newFile(name)))
        // The test files advance only as the looper is idled, so this wait drives playback up to
        // one second.
        idleUntil { model.player.currentPosition >= 1_000 }
        // System back leaves practice, which stores the reached position in history.
        compose.activity.onBackPressedDispatcher.onBackPressed()
        compose.waitForIdle()
    }

    private fun answerBackupPicker(entry: String, file: java.io.File) {
        compose.onNodeWithText(entry).performClick()
        compose.activity.answerPicker(Uri.fromFile(file))
    }

    @Test
    fun startShowsTheHomeEntries() {
        listOf("動画で練習", "音楽で練習", "履歴", "バックアップを保存", "バックアップを読み込む").forEach {
            compose.onNodeWithText(it).assertExists()
        }
    }

    @Test
    fun historyListsNewestFirstAndResumesTheChosenOne() {
        compose.onNodeWithText("履歴").performClick()
        compose.onNodeWithText("履歴はありません").assertExists()
        compose.activity.onBackPressedDispatcher.onBackPressed()
        practiseVideo("first.wav")
        val saved = model.history.single().positionMs
        compose.practice(MediaKind.AUDIO, writeWav(folder.newFile("second.wav")))
        compose.activity.onBackPressedDispatcher.onBackPressed()

        compose.onNodeWithText("履歴").performClick()
        // A smaller top means higher on screen, so the newest entry must sit above the older one.
        val newest = compose.onNodeWithText("second.wav").getBoundsInRoot().top
        assertTrue(newest < compose.onNodeWithText("first.wav").getBoundsInRoot().top)
        compose.onNodeWithText("first.wav").performClick()
        compose.onNodeWithText("動画練習").assertExists()
        assertEquals("first.wav", model.currentMedia?.displayName)
        // The video plays on at once from where it was left.
        assertTrue(model.player.currentPosition in saved..saved + 500)
    }

    @Test
    fun saveBackupWritesHistoryAndSettings() {
        practiseVideo("dance.wav")
        val file = folder.newFile("backup.json")
        answerBackupPicker("バックアップを保存", file)
        val backup = PlayerBackupCodec.decode(file.readText())
        // After one video the settings are still the defaults: speed 1, repeat and shuffle off,
        // count-in 3.
        assertEquals(PlayerBackup(model.history, 1f, false, false, 3), backup)
        assertEquals("バックアップを保存しました", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun loadBackupReplacesHistoryAndSettingsAndABadFileChangesNothing() {
        val history = listOf(
            RecentMedia("file:///b.wav", "b.wav", MediaKind.AUDIO, 1_200, 20),
            RecentMedia("file:///a.wav", "a.wav", MediaKind.VIDEO, 3_400, 10)
        )
        val backup = PlayerBackup(history, 1.5f, true, true, 0)
        answerBackupPicker("バックアップを読み込む", folder.newFile("good.json").apply { writeText(PlayerBackupCodec.encode(backup)) })
        assertEquals(backup, PlayerBackup(model.history, model.playbackSpeed, model.repeatEnabled, model.shuffleEnabled, model.countInSeconds))
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("履歴2件と設定を読み込みました"))
        // A new model reads what was saved, so the imported count-in of 0 has been persisted and
        // not just set in memory.
        assertEquals(0, PlayerViewModel(compose.activity.application).countInSeconds)

        // A file with an unknown schema version is refused as a whole: history and speed stay as
        // the good file left them.
        answerBackupPicker("バックアップを読み込む", folder.newFile("bad.json").apply { writeText("{\"schemaVersion\": 2}") })
        assertEquals("バックアップを読み込めませんでした", ShadowToast.getTextOfLatestToast())
        assertEquals(history, model.history)
        assertEquals(1.5f, model.playbackSpeed)
    }
}
