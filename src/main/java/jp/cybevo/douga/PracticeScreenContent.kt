/*
 * Builds the practice screen for playing a video or audio file through a PlayerViewModel.
 * PracticeScreen owns three flags (mirror, fullscreen and controls visibility) and passes them to
 * PracticeScreenContent inside a BoxWithConstraints, so the content can read the available width
 * and height. The content shows either a header, an embedded PlayerView, audio artwork or an
 * empty-media prompt, and puts the playback controls over the video or below the audio area. Taps
 * and the toggle callbacks flip these shared MutableState values, which recomposes the content.
 * Extra buttons and an error banner are layered directly on the constraint box, on top of the
 * column.
 */
package jp.cybevo.douga

import android.view.LayoutInflater
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.ui.PlayerView

/**
 * The video or audio practice screen. Mirror and fullscreen survive a rotation; the controls show
 * at first.
 */
@Composable
fun PracticeScreen(
    kind: MediaKind,
    media: RecentMedia?,
    model: PlayerViewModel,
    onBack: () -> Unit,
    onChooseMedia: () -> Unit
) {
    val mirrored = rememberSaveable { mutableStateOf(false) }
    val fullScreen = rememberSaveable { mutableStateOf(false) }
    // Plain remember, so after a rotation this flag is rebuilt as true, unlike the two saveable
    // flags above.
    val controlsVisible = remember { mutableStateOf(true) }
    // PracticeScreenContent is an extension on this scope, so it can read maxWidth and maxHeight
    // and align its overlays inside the same box.
    BoxWithConstraints(Modifier.fillMaxSize()) {
        PracticeScreenContent(kind, onBack, onChooseMedia, media, model, mirrored, fullScreen, controlsVisible)
    }
}

@Composable
private fun BoxWithConstraintsScope.PracticeScreenContent(
    kind: MediaKind,
    onBack: () -> Unit,
    onChooseMedia: () -> Unit,
    media: RecentMedia?,
    model: PlayerViewModel,
    mirrored: MutableState<Boolean>,
    fullScreen: MutableState<Boolean>,
    controlsVisible: MutableState<Boolean>
) {
    // Only the height decides this: a 400dp-tall window gives true even if it is narrow. The flag
    // only selects compact layouts for the artwork and the controls.
    val landscape = maxHeight < 500.dp
    // Any video in a box wider than tall, such as 800x400dp, counts as fullscreen video, even
    // while the user's fullscreen flag is off.
    val fullscreenVideo = kind == MediaKind.VIDEO && maxWidth > maxHeight

    Column(Modifier.fillMaxSize()) {
        // The header is shown only when neither the user's fullscreen nor the wide-video layout is
        // active.
        if (!fullScreen.value && !fullscreenVideo) {
            PracticeHeader(
                title = if (kind == MediaKind.VIDEO) "動画練習" else "音楽練習",
                onBack = onBack,
                onChangeMedia = onChooseMedia,
                changeLabel = if (kind == MediaKind.VIDEO) "動画を変更" else "音楽を変更"
            )
        }

        // weight(1f) gives the media area all height left after the header and the audio controls.
        Box(contentAlignment = Alignment.Center, modifier = Modifier
            .fillMaxWidth()
            .weight(1f)) {
            if (media == null) {
                EmptyPractice(kind, onChooseMedia)
            } else if (kind == MediaKind.VIDEO) {
                // The factory inflates the view and attaches the player once; update runs on
                // recomposition, reassigning the player and flipping the view horizontally with
                // scaleX -1 when mirrored.
                AndroidView(
                    factory = { context ->
                        (LayoutInflater.from(context).inflate(R.layout.player_view, null, false) as PlayerView).apply {
                            player = model.player
                        }
                    },
                    update = { playerView ->
                        playerView.player = model.player
                        playerView.scaleX = if (mirrored.value) -1f else 1f
                    },
                    modifier = Modifier.fillMaxSize()
                )
                // This empty box is drawn after the player, so it sits on top and catches taps
                // that show or hide the video controls.
                Box(
                    Modifier
                        .matchParentSize()
                        .clickable { controlsVisible.value = !controlsVisible.value }
                )
            } else {
                AudioArtwork(title = media.displayName, compact = landscape)
            }

            // While the controls are hidden, a faint icon shows the state: Pause while
            // model.isPlaying is true, PlayArrow otherwise.
            if (!controlsVisible.value && media != null && kind == MediaKind.VIDEO) {
                Icon(
                    if (model.isPlaying) Icons.Default.Pause else Icons.Default.PlayArrow,
                    contentDescription = null,
                    tint = Color.White.copy(alpha = 0.3f),
                    modifier = Modifier.size(72.dp)
                )
            }

            // For video, the controls float over the bottom of the picture (overlay = true).
            if (controlsVisible.value && media != null && kind == MediaKind.VIDEO) {
                PracticeControls(
                    model = model,
                    compact = landscape,
                    kind = kind,
                    mirrored = mirrored.value,
                    fullScreen = fullScreen.value,
                    overlay = true,
                    onChooseMedia = onChooseMedia,
                    onToggleMirror = { mirrored.value = !mirrored.value },
                    onToggleFullscreen = { fullScreen.value = !fullScreen.value },
                    modifier = Modifier.align(Alignment.BottomCenter)
                )
            }
        }

        // For audio, the controls sit below the media box in the column instead of overlaying it.
        if (controlsVisible.value && media != null && kind == MediaKind.AUDIO) {
            PracticeControls(
                model = model,
                compact = landscape,
                kind = kind,
                mirrored = mirrored.value,
                fullScreen = fullScreen.value,
                overlay = false,
                onChooseMedia = onChooseMedia,
                onToggleMirror = { mirrored.value = !mirrored.value },
                onToggleFullscreen = { fullScreen.value = !fullScreen.value }
            )
        }
    }

    // In the wide-video layout the header is gone, so back and change buttons float at the top
    // corners on translucent pill backgrounds. This block and the next need opposite fullScreen
    // values, so they never show together.
    if (!fullScreen.value && fullscreenVideo) {
        IconButton(
            onClick = onBack,
            modifier = Modifier
                .align(Alignment.TopStart)
                .background(Color.Black.copy(alpha = 0.55f), RoundedCornerShape(50))
        ) {
            Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "戻る")
        }
        ChangeMediaButton(
            label = "動画を変更",
            onClick = onChooseMedia,
            modifier = Modifier
                .align(Alignment.TopEnd)
                .background(Color.Black.copy(alpha = 0.55f), RoundedCornerShape(50))
        )
    }

    // In user fullscreen, the change button appears only while the controls are visible, padded
    // clear of the system bars.
    if (fullScreen.value && controlsVisible.value && media != null) {
        ChangeMediaButton(
            label = if (kind == MediaKind.VIDEO) "動画を変更" else "音楽を変更",
            onClick = onChooseMedia,
            modifier = Modifier
                .align(Alignment.TopEnd)
                .systemBarsPadding()
                .padding(8.dp)
        )
    }

    // Placed last, so a non-null error message is drawn above everything else at the top center.
    model.errorMessage?.let { message ->
        Text(
            message,
            color = MaterialTheme.colorScheme.error,
            modifier = Modifier
                .align(Alignment.TopCenter)
                .background(Color.Black.copy(alpha = 0.85f))
                .padding(12.dp)
        )
    }
}
