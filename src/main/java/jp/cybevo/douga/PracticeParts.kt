/*
 * Provides the pieces of a practice screen: a header with back and an optional change-media
 * button, the empty state that asks for a file, a placeholder artwork for audio, and the full
 * control panel. PracticeControls polls the player's position and duration every 200 ms into local
 * state. It sends every button, slider and toggle to PlayerViewModel and reads the model's fields
 * during composition to choose icons and labels. Frame steps, mirror and fullscreen appear only
 * for video; repeat, shuffle, count-in and the track count appear only for audio. Mirror and
 * fullscreen state is owned by the caller and is only toggled through its callbacks.
 */
package jp.cybevo.douga

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Flip
import androidx.compose.material.icons.filled.Forward5
import androidx.compose.material.icons.filled.Fullscreen
import androidx.compose.material.icons.filled.FullscreenExit
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material.icons.filled.Repeat
import androidx.compose.material.icons.filled.Replay5
import androidx.compose.material.icons.filled.Shuffle
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material.icons.filled.SkipPrevious
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconToggleButton
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt
import kotlinx.coroutines.delay

/**
 * Back, the title and, when onChangeMedia is given, a button labelled changeLabel.
 */
@Composable
fun PracticeHeader(title: String, onBack: () -> Unit, onChangeMedia: (() -> Unit)? = null, changeLabel: String = "") {
    Row(Modifier.fillMaxWidth().statusBarsPadding().padding(4.dp), verticalAlignment = Alignment.CenterVertically) {
        IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "戻る") }
        // weight(1f) lets the title take the spare width, which pushes the optional button to the
        // end of the row.
        Text(title, style = MaterialTheme.typography.titleLarge, modifier = Modifier.weight(1f))
        // With no onChangeMedia no button is drawn, so changeLabel matters only when a callback is
        // given.
        onChangeMedia?.let { ChangeMediaButton(changeLabel, it) }
    }
}

@Composable
fun ChangeMediaButton(label: String, onClick: () -> Unit, modifier: Modifier = Modifier) {
    TextButton(onClick = onClick, modifier = modifier) { Text(label) }
}

@Composable
fun EmptyPractice(kind: MediaKind, onChooseMedia: () -> Unit) {
    Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(16.dp)) {
        // Both the message and the button label follow kind; the button only calls onChooseMedia.
        Text(if (kind == MediaKind.VIDEO) "動画が開かれていません" else "音楽が開かれていません")
        Button(onClick = onChooseMedia) { Text(if (kind == MediaKind.VIDEO) "動画を選ぶ" else "音楽を選ぶ") }
    }
}

/**
 * A plain placeholder artwork with the title below it.
 */
@Composable
fun AudioArtwork(title: String, compact: Boolean) {
    // The icon is half the box: 48 dp in compact layouts, 100 dp otherwise.
    val size = if (compact) 96.dp else 200.dp
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Box(
            Modifier.size(size).background(MaterialTheme.colorScheme.primaryContainer, RoundedCornerShape(16.dp)),
            contentAlignment = Alignment.Center
        ) {
            Icon(Icons.Default.MusicNote, null, Modifier.size(size / 2), MaterialTheme.colorScheme.onPrimaryContainer)
        }
        Text(title, style = MaterialTheme.typography.titleMedium, modifier = Modifier.padding(top = 12.dp))
    }
}

/**
 * The seek bar and every player control. The position is read from the player while the
 * controls show, and a drag seeks once it ends.
 */
@Composable
fun PracticeControls(
    model: PlayerViewModel,
    compact: Boolean,
    kind: MediaKind,
    mirrored: Boolean,
    fullScreen: Boolean,
    overlay: Boolean,
    onChooseMedia: () -> Unit,
    onToggleMirror: () -> Unit,
    onToggleFullscreen: () -> Unit,
    modifier: Modifier = Modifier
) {
    var positionMs by remember { mutableLongStateOf(0L) }
    var durationMs by remember { mutableLongStateOf(0L) }
    // Holds the slider value during a drag and is null otherwise; while set, it overrides the
    // polled position in both the time label and the slider.
    var dragMs by remember { mutableStateOf<Float?>(null) }
    // Keyed on the model, so the loop restarts only for a new model and is cancelled when the
    // controls leave the composition; while they are hidden, nothing polls. A seek made elsewhere
    // shows here within 200 ms.
    LaunchedEffect(model) {
        while (true) {
            positionMs = model.player.currentPosition
            // Media3 reports a negative duration while it is unknown; clamping to 0 keeps the
            // label at 0:00 and the slider range at 0..1.
            durationMs = model.player.duration.coerceAtLeast(0)
            delay(200)
        }
    }
    // Speed moves in 0.1x steps between 0.5x and 2.0x.
    val changeSpeed = { step: Int -> model.setSpeed(((model.playbackSpeed * 10).roundToInt() + step).coerceIn(5, 20) / 10f) }
    val background = if (overlay) Modifier.background(Color.Black.copy(alpha = 0.6f)) else Modifier
    // Over video the panel gets a 60% black backdrop and white content, so the icons read against
    // any frame; otherwise the inherited color is kept.
    CompositionLocalProvider(LocalContentColor provides if (overlay) Color.White else LocalContentColor.current) {
        // The backdrop is applied before navigationBarsPadding, so it also covers the area under
        // the navigation bar.
        Column(modifier.fillMaxWidth().then(background).navigationBarsPadding().padding(horizontal = 12.dp, vertical = if (compact) 0.dp else 8.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("${formatTime(dragMs?.toLong() ?: positionMs)} / ${formatTime(durationMs)}")
                // Only the end of a drag seeks, so one drag sends one seek, and clearing dragMs
                // hands the slider back to the polled position; before the duration is known the
                // range is 0..1 instead of 0..0.
                Slider(
                    value = dragMs ?: positionMs.toFloat(),
                    onValueChange = { dragMs = it },
                    onValueChangeFinished = { dragMs?.let { model.seekTo(it.toLong()) }; dragMs = null },
                    valueRange = 0f..durationMs.coerceAtLeast(1).toFloat(),
                    modifier = Modifier.weight(1f).padding(start = 8.dp)
                )
            }
            FlowRow(Modifier.fillMaxWidth(), Arrangement.Center, itemVerticalAlignment = Alignment.CenterVertically) {
                if (kind == MediaKind.VIDEO) ControlButton(Icons.Default.SkipPrevious, "コマ戻し") { model.stepFrame(false) }
                ControlButton(Icons.Default.Replay5, "5秒戻る") { model.seekBy(-5_000) }
                IconButton(onClick = model::togglePlayPause) {
                    // During a count-in the button shows the seconds left instead of an icon, but
                    // a tap still goes to togglePlayPause.
                    if (model.countInRemaining > 0) {
                        Text("${model.countInRemaining}", style = MaterialTheme.typography.titleLarge)
                    } else {
                        Icon(if (model.isPlaying) Icons.Default.Pause else Icons.Default.PlayArrow, if (model.isPlaying) "一時停止" else "再生")
                    }
                }
                ControlButton(Icons.Default.Forward5, "5秒進む") { model.seekBy(5_000) }
                if (kind == MediaKind.VIDEO) ControlButton(Icons.Default.SkipNext, "コマ送り") { model.stepFrame(true) }
            }
            FlowRow(Modifier.fillMaxWidth(), Arrangement.Center, itemVerticalAlignment = Alignment.CenterVertically) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    ControlButton(Icons.Default.Remove, "遅くする") { changeSpeed(-1) }
                    Text("%.1fx".format(model.playbackSpeed))
                    ControlButton(Icons.Default.Add, "速くする") { changeSpeed(1) }
                }
                if (kind == MediaKind.VIDEO) {
                    // The checked state comes from the caller, and the new value passed to the
                    // lambda is ignored in favor of a plain toggle.
                    IconToggleButton(mirrored, { onToggleMirror() }) { Icon(Icons.Default.Flip, "左右反転") }
                    IconToggleButton(fullScreen, { onToggleFullscreen() }) {
                        Icon(if (fullScreen) Icons.Default.FullscreenExit else Icons.Default.Fullscreen, "全画面")
                    }
                } else {
                    IconToggleButton(model.repeatEnabled, { model.toggleRepeat() }) { Icon(Icons.Default.Repeat, "リピート") }
                    IconToggleButton(model.shuffleEnabled, { model.toggleShuffle() }) { Icon(Icons.Default.Shuffle, "シャッフル") }
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // The buttons pass the current value minus or plus one; any bound is left
                        // to updateCountInSeconds.
                        ControlButton(Icons.Default.Remove, "カウントを減らす") { model.updateCountInSeconds(model.countInSeconds - 1) }
                        Text("カウント${model.countInSeconds}秒")
                        ControlButton(Icons.Default.Add, "カウントを増やす") { model.updateCountInSeconds(model.countInSeconds + 1) }
                    }
                    Text("${model.playlistSize}曲", Modifier.padding(start = 8.dp))
                }
            }
        }
    }
}

@Composable
private fun ControlButton(icon: ImageVector, description: String, onClick: () -> Unit) {
    IconButton(onClick = onClick) { Icon(icon, description) }
}

/**
 * Minutes are not wrapped into hours: 65,432 ms reads 1:05 and 3,725,000 ms reads 62:05.
 */
private fun formatTime(ms: Long) = "%d:%02d".format(ms / 60_000, ms / 1_000 % 60)
