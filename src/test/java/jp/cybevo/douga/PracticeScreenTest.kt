/*
 * UI tests of both practice screens under Robolectric: video in a PlayerView with tap-to-hide
 * controls, mirror and fullscreen; an audio playlist with its count-in; the transport buttons;
 * settings kept across a new model; the position saved on leaving or stopping; and the error text
 * for a file that cannot play. All media come from writeWav, even on the video screen, so playback
 * moves only as the tests idle the looper.
 */
package jp.cybevo.douga

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.click
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTouchInput
import androidx.lifecycle.Lifecycle
import androidx.media3.common.Player
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PracticeScreenTest {
    @get:Rule(order = 0) val fresh = FreshViewModelFactory()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()
    @get:Rule val folder = TemporaryFolder()

    private val model get() = compose.model

    private fun openVideo() {
        compose.practice(MediaKind.VIDEO, writeWav(folder.newFile("dance.wav")))
        idleUntil { model.isPlaying }
    }

    @Test
    fun videoPlaysInPlayerViewWithTapMirrorAndFullscreen() {
        openVideo()
        val playerView = compose.activity.window.decorView.findPlayerView()!!
        assertSame(model.player, playerView.player)

        // A tap in the upper part of the screen hides the controls, and a second tap brings them
        // back for the mirror button.
        compose.onRoot().performTouchInput { click(center.copy(y = height * 0.3f)) }
        compose.onNodeWithContentDescription("5秒進む").assertDoesNotExist()
        compose.onRoot().performTouchInput { click(center.copy(y = height * 0.3f)) }
        compose.onNodeWithContentDescription("左右反転").performClick()
        compose.waitForIdle()
        assertEquals(-1f, playerView.scaleX)
        compose.onNodeWithContentDescription("全画面").performClick()
        compose.onNodeWithText("動画練習").assertDoesNotExist()
    }

    @Test
    fun audioShowsTitleCountsInThenPlaysAndCancelledPickChangesNothing() {
        compose.practice(MediaKind.AUDIO, writeWav(folder.newFile("one.wav")), writeWav(folder.newFile("two.wav")))
        compose.onNodeWithText("one.wav").assertExists()
        // Two picked files form a two-item playlist, and the first one's name is shown as the
        // title.
        compose.onNodeWithText("2曲").assertExists()
        assertEquals(2, model.player.mediaItemCount)
        // Play/pause during the count-in cancels it.
        compose.onNodeWithText("3").performClick()
        assertEquals(0, model.countInRemaining)
        compose.onNodeWithContentDescription("再生").performClick()
        // Pressing play starts a fresh count-in, and while it runs the player is held with
        // playWhenReady false.
        idleUntil { model.countInRemaining == 2 }
        assertFalse(model.player.playWhenReady)
        idleUntil { model.isPlaying }
        assertEquals(0, model.countInRemaining)

        compose.onNodeWithText("音楽を変更").performClick()
        // Answering with no Uris cancels the picker, which leaves the media, the playlist and
        // playback unchanged.
        compose.activity.answerPicker()
        compose.waitForIdle()
        assertEquals("one.wav", model.currentMedia?.displayName)
        assertEquals(2, model.player.mediaItemCount)
        assertTrue(model.isPlaying)
    }

    @Test
    fun transportMovesThePlayer() {
        openVideo()
        compose.onNodeWithContentDescription("一時停止").performClick()
        assertFalse(model.player.isPlaying)
        val start = model.player.currentPosition
        compose.onNodeWithContentDescription("5秒進む").performClick()
        assertEquals(start + 5_000, model.player.currentPosition)
        compose.onNodeWithContentDescription("5秒戻る").performClick()
        assertEquals(start, model.player.currentPosition)
        compose.onNodeWithContentDescription("コマ送り").performClick()
        // The expected step is computed with a null rate, which falls back to 30 fps, as for this
        // audio-only file.
        val next = adjacentFramePositionMs(start, null, true)
        assertEquals(next, model.player.currentPosition)
        compose.onNodeWithContentDescription("コマ戻し").performClick()
        assertEquals(adjacentFramePositionMs(next, null, false), model.player.currentPosition)
        // The controls read the duration from the player on their own clock.
        compose.mainClock.advanceTimeBy(500)
        // Setting progress through semantics runs the slider's change and finish callbacks, so the
        // player seeks once.
        compose.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))
            .performSemanticsAction(SemanticsActions.SetProgress) { it(4_000f) }
        assertEquals(4_000, model.player.currentPosition)
        compose.onNodeWithContentDescription("再生").performClick()
        idleUntil { model.isPlaying }
    }

    @Test
    fun settingsAreKeptAcrossARestart() {
        compose.practice(MediaKind.AUDIO, writeWav(folder.newFile("one.wav")))
        // One step up from 1.0x gives 1.1x, and four steps down from 3 end at 0, so the count-in
        // stops at its lower bound.
        compose.onNodeWithContentDescription("速くする").performClick()
        compose.onNodeWithContentDescription("リピート").performClick()
        compose.onNodeWithContentDescription("シャッフル").performClick()
        repeat(4) { compose.onNodeWithContentDescription("カウントを減らす").performClick() }
        compose.onNodeWithText("カウント0秒").assertExists()
        assertEquals(Player.REPEAT_MODE_ALL, model.player.repeatMode)

        // A new model built on the same Application reads the stored settings, as the app would
        // after a restart.
        val restarted = PlayerViewModel(compose.activity.application)
        assertEquals(1.1f, restarted.playbackSpeed)
        assertTrue(restarted.repeatEnabled)
        assertTrue(restarted.shuffleEnabled)
        // A chosen 0 is not replaced by the one-time default.
        assertEquals(0, restarted.countInSeconds)
    }

    @Test
    fun leavingAndStoppingSaveThePositionAndPause() {
        openVideo()
        idleUntil { model.player.currentPosition >= 1_000 }
        // Back pauses the player and records where it stopped as the history entry's position.
        compose.activity.onBackPressedDispatcher.onBackPressed()
        compose.onNodeWithText("動画で練習").assertExists()
        assertFalse(model.player.playWhenReady)
        val left = model.player.currentPosition
        assertEquals(left, model.history.single().positionMs)

        compose.onNodeWithText("動画で練習").performClick()
        compose.onNodeWithContentDescription("再生").performClick()
        idleUntil { model.player.currentPosition >= left + 1_000 }
        // Stopping the activity also pauses and saves, so the later position replaces the one
        // saved on leaving.
        compose.activityRule.scenario.moveToState(Lifecycle.State.CREATED)
        assertFalse(model.player.playWhenReady)
        assertEquals(model.player.currentPosition, model.history.single().positionMs)
    }

    @Test
    fun unplayableFileShowsTheError() {
        // Text in a file named .mp4 gives a load error, which surfaces through errorMessage and is
        // shown as text.
        val file = folder.newFile("broken.mp4").apply { writeText("not a video") }
        compose.practice(MediaKind.VIDEO, android.net.Uri.fromFile(file))
        idleUntil { model.errorMessage != null }
        compose.onNodeWithText("再生できませんでした", substring = true).assertExists()
    }
}
