/*
 * Hosts the Compose UI and connects the system document pickers to PlayerViewModel. Each picker
 * launcher is registered up front, launched from a UI callback, and hands the chosen URIs to the
 * view model. Backup export and import report success or failure in a long toast. When the
 * activity stops, it saves playback state first and then pauses playback, unless the stop comes
 * from a configuration change.
 */
package jp.cybevo.douga

import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels

class MainActivity : ComponentActivity() {
    private val playerViewModel: PlayerViewModel by viewModels()

    /**
     * Launchers are registered as fields so registration happens before the activity starts. A
     * cancelled single pick yields null and is ignored.
     */
    private val openVideo = registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) playerViewModel.openMedia(uri, MediaKind.VIDEO)
    }

    /**
     * A cancelled multi-pick yields an empty list, which is passed on as is.
     */
    private val openAudio = registerForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { uris ->
        playerViewModel.openMediaList(uris, MediaKind.AUDIO)
    }

    private val createBackup = registerForActivityResult(
        ActivityResultContracts.CreateDocument("application/json")
    ) { uri ->
        if (uri == null) return@registerForActivityResult
        val result = playerViewModel.exportBackup(uri)
        Toast.makeText(
            this,
            if (result.isSuccess) "バックアップを保存しました" else "バックアップを保存できませんでした",
            Toast.LENGTH_LONG
        ).show()
    }

    private val openBackup = registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri == null) return@registerForActivityResult
        val result = playerViewModel.importBackup(uri)
        // getOrThrow runs only on success, so it returns the number of history entries imported.
        val message = if (result.isSuccess) {
            "履歴${result.getOrThrow()}件と設定を読み込みました。ファイルが開けない場合は再選択してください"
        } else {
            "バックアップを読み込めませんでした"
        }
        Toast.makeText(this, message, Toast.LENGTH_LONG).show()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent {
            CybevoDanceTheme {
                DancePlayerApp(
                    onPickVideo = { openVideo.launch(SUPPORTED_VIDEO_MIME_TYPES.toTypedArray()) },
                    onPickAudio = { openAudio.launch(SUPPORTED_AUDIO_MIME_TYPES.toTypedArray()) },
                    onExportBackup = { createBackup.launch("cybevo-dance-player-backup.json") },
                    onImportBackup = {
                        openBackup.launch(arrayOf("application/json", "text/plain"))
                    }
                )
            }
        }
    }

    override fun onStop() {
        playerViewModel.savePlaybackState()
        // During rotation the view model from viewModels() outlives the activity, so playback
        // keeps running.
        if (!isChangingConfigurations) {
            playerViewModel.pausePlayback()
        }
        super.onStop()
    }
}
