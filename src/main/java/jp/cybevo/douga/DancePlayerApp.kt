/*
 * Picks one of four screens from a saveable AppScreen value and draws it over the shared
 * PlayerViewModel. Home only switches the screen or hands off to the activity's callbacks for the
 * pickers and backups. Both practice screens go through one branch, where system back and the
 * header arrow both call leavePractice before returning home. Tapping a history entry first asks
 * the model to play it, then opens the practice screen of that entry's kind, where the takeIf
 * check lets the loaded media through.
 */
package jp.cybevo.douga

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel

/** The video types the picker offers, all of which ExoPlayer plays. */
val SUPPORTED_VIDEO_MIME_TYPES = listOf("video/mp4", "video/webm", "video/x-matroska", "video/3gpp", "video/mp2t")

/** The audio types the picker offers, all of which ExoPlayer plays. */
val SUPPORTED_AUDIO_MIME_TYPES = listOf(
    "audio/mpeg", "audio/mp4", "audio/aac", "audio/ogg", "audio/opus", "audio/flac", "audio/wav", "audio/x-wav"
)

/**
 * Shows the screen in [AppScreen]; the screen survives a rotation. The model is the activity's.
 */
@Composable
fun DancePlayerApp(
    onPickVideo: () -> Unit,
    onPickAudio: () -> Unit,
    onExportBackup: () -> Unit,
    onImportBackup: () -> Unit,
    model: PlayerViewModel = viewModel()
) {
    // rememberSaveable stores the enum in saved instance state, so a rotation keeps the open
    // screen; plain remember would fall back to HOME.
    var screen by rememberSaveable { mutableStateOf(AppScreen.HOME) }
    val goHome = { screen = AppScreen.HOME }
    Surface(Modifier.fillMaxSize()) {
        when (screen) {
            AppScreen.HOME -> Column(
                Modifier.systemBarsPadding().padding(24.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                Text(stringResource(R.string.app_name), style = MaterialTheme.typography.headlineSmall)
                Button({ screen = AppScreen.VIDEO }, Modifier.fillMaxWidth()) { Text("動画で練習") }
                Button({ screen = AppScreen.AUDIO }, Modifier.fillMaxWidth()) { Text("音楽で練習") }
                OutlinedButton({ screen = AppScreen.HISTORY }, Modifier.fillMaxWidth()) { Text("履歴") }
                OutlinedButton(onExportBackup, Modifier.fillMaxWidth()) { Text("バックアップを保存") }
                OutlinedButton(onImportBackup, Modifier.fillMaxWidth()) { Text("バックアップを読み込む") }
            }
            AppScreen.VIDEO, AppScreen.AUDIO -> {
                val kind = if (screen == AppScreen.VIDEO) MediaKind.VIDEO else MediaKind.AUDIO
                // One lambda serves the header arrow and system back, so leaving always reaches
                // the model before navigation.
                val leave = { model.leavePractice(); goHome() }
                // Intercepts system back only while a practice screen is composed; on home, back
                // is left to the activity.
                BackHandler(onBack = leave)
                PracticeScreen(
                    kind = kind,
                    media = model.currentMedia?.takeIf { it.kind == kind },
                    model = model,
                    onBack = leave,
                    onChooseMedia = if (kind == MediaKind.VIDEO) onPickVideo else onPickAudio
                )
            }
            AppScreen.HISTORY -> Column(Modifier.systemBarsPadding()) {
                BackHandler(onBack = goHome)
                PracticeHeader(title = "履歴", onBack = goHome)
                if (model.history.isEmpty()) Text("履歴はありません", Modifier.padding(24.dp))
                LazyColumn {
                    // Keyed by uri so rows keep their identity when the list reorders; LazyColumn
                    // needs unique keys, so one uri must not appear twice.
                    items(model.history, key = { it.uri }) { media ->
                        ListItem(
                            headlineContent = { Text(media.displayName) },
                            supportingContent = { Text(if (media.kind == MediaKind.VIDEO) "動画" else "音楽") },
                            modifier = Modifier.clickable {
                                // Both updates happen in one click, so by the next recomposition
                                // currentMedia matches the kind of the screen being shown.
                                model.playFromHistory(media)
                                screen = if (media.kind == MediaKind.VIDEO) AppScreen.VIDEO else AppScreen.AUDIO
                            }
                        )
                    }
                }
            }
        }
    }
}
