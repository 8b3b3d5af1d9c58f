/*
 * Holds the player state for a Compose UI. It owns one ExoPlayer, exposes its state as snapshot
 * state, and mirrors settings and a recent-media history into SharedPreferences. Opening files or
 * a history entry records them in history and loads them into the player; audio then starts
 * through a count-in coroutine that pauses, counts down whole seconds and plays. Positions are
 * written back to history when playback stops outside loading, on explicit seeks, before switching
 * media and on clearing. Backup export and import go through PlayerBackupCodec, and an import
 * replaces both the in-memory and the stored state.
 */
package jp.cybevo.douga

import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.OpenableColumns
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.edit
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.PlaybackParameters
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.SeekParameters
import kotlin.math.max
import kotlin.math.roundToLong
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * Rounds the position to the nearest frame index, steps one frame and converts back, using 30 fps
 * when the rate is null, non-finite or not positive; at 30 fps, 1000 ms is frame 30, so forward
 * gives frame 31 and 1033 ms, while backward from 0 stays at 0.
 */
internal fun adjacentFramePositionMs(
    currentPositionMs: Long,
    frameRate: Float?,
    forward: Boolean,
): Long {
    val fps = frameRate
        ?.takeIf(Float::isFinite)
        ?.takeIf { value -> value > 0f }
        ?.toDouble()
        ?: 30.0
    val currentFrame = (currentPositionMs.coerceAtLeast(0).toDouble() * fps / 1_000.0).roundToLong()
    val targetFrame = (currentFrame + if (forward) 1L else -1L).coerceAtLeast(0)
    return (targetFrame * 1_000.0 / fps).roundToLong()
}

class PlayerViewModel(application: Application) : AndroidViewModel(application) {
    private val preferences = application.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
    /**
     * Non-null only while a count-in is pending, so togglePlayPause and updateCountInSeconds read
     * it as a sign that the countdown is active.
     */
    private var countInJob: Job? = null
    /**
     * True only inside load, so that an isPlaying=false callback raised while items are replaced
     * saves no position into history.
     */
    private var isLoadingMedia = false
    /**
     * Items queued in the player; a transition's mediaId is looked up here to find its
     * RecentMedia.
     */
    private var playlist: List<RecentMedia> = emptyList()

    val player = ExoPlayer.Builder(application).build()

    var currentMedia by mutableStateOf<RecentMedia?>(null)
        private set
    var history by mutableStateOf(loadHistory())
        private set
    var isPlaying by mutableStateOf(false)
        private set
    var playbackSpeed by mutableFloatStateOf(preferences.getFloat(KEY_SPEED, 1f))
        private set
    var repeatEnabled by mutableStateOf(preferences.getBoolean(KEY_REPEAT, false))
        private set
    var shuffleEnabled by mutableStateOf(preferences.getBoolean(KEY_SHUFFLE, false))
        private set
    /**
     * Read from preferences, but the init block may raise a stored 0 to the default once.
     */
    var countInSeconds by mutableIntStateOf(preferences.getInt(KEY_COUNT_IN_SECONDS, DEFAULT_COUNT_IN_SECONDS))
        private set
    var countInRemaining by mutableIntStateOf(0)
        private set
    var playlistSize by mutableIntStateOf(0)
        private set
    var errorMessage by mutableStateOf<String?>(null)
        private set

    private val listener = object : Player.Listener {
        override fun onIsPlayingChanged(value: Boolean) {
            isPlaying = value
            if (!value && !isLoadingMedia) savePlaybackState()
        }
        override fun onPlayerError(error: PlaybackException) {
            cancelCountIn()
            errorMessage = "再生できませんでした: ${error.errorCodeName}"
        }
        override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
            // load sets mediaId to the URI, so matching by uri works; an id not in the playlist
            // leaves currentMedia unchanged.
            playlist.firstOrNull { it.uri == mediaItem?.mediaId }?.let {
                currentMedia = it.copy(lastPlayedAt = System.currentTimeMillis())
            }
            // Only automatic advances and repeats into audio restart the countdown, so each track
            // of a playlist gets one, while user-driven transitions play at once.
            if (currentMedia?.kind == MediaKind.AUDIO && countInSeconds > 0 && (reason == Player.MEDIA_ITEM_TRANSITION_REASON_AUTO || reason == Player.MEDIA_ITEM_TRANSITION_REASON_REPEAT)) {
                startPlaybackWithCountIn()
            }
        }
    }

    init {
        // Applies the non-zero count-in default only once.
        if (!preferences.getBoolean(KEY_NON_ZERO_COUNT_IN_DEFAULT_APPLIED, false)) {
            // A stored 0 becomes 3 and any other value stays; because the flag is written either
            // way, a 0 chosen later survives restarts.
            if (countInSeconds == 0) countInSeconds = DEFAULT_COUNT_IN_SECONDS
            preferences.edit {
                putInt(KEY_COUNT_IN_SECONDS, countInSeconds)
                putBoolean(KEY_NON_ZERO_COUNT_IN_DEFAULT_APPLIED, true)
            }
        }
        // Applies restored settings to the new player; load later overrides repeat and shuffle
        // according to the media kind.
        player.addListener(listener)
        player.playbackParameters = PlaybackParameters(playbackSpeed)
        player.repeatMode = if (repeatEnabled) Player.REPEAT_MODE_ALL else Player.REPEAT_MODE_OFF
        player.shuffleModeEnabled = shuffleEnabled
    }

    fun openMedia(uri: Uri, kind: MediaKind) = openMediaList(listOf(uri), kind)

    fun openMediaList(uris: List<Uri>, kind: MediaKind) {
        if (uris.isEmpty()) return
        savePlaybackState(); cancelCountIn(); errorMessage = null
        // Duplicate URIs are dropped, and a URI already in history keeps its saved position so
        // reopening resumes there; video plays at once, while audio is loaded paused and started
        // through the count-in.
        val media = uris.distinct().map { uri ->
            persistReadPermission(uri)
            val key = uri.toString()
            val old = history.firstOrNull { it.uri == key }
            RecentMedia(key, queryDisplayName(uri), kind, old?.positionMs ?: 0L, System.currentTimeMillis())
        }
        media.forEach { upsertHistory(it) }
        load(media, playWhenReady = kind == MediaKind.VIDEO)
        if (kind == MediaKind.AUDIO) startPlaybackWithCountIn()
    }

    fun playFromHistory(media: RecentMedia) {
        savePlaybackState(); cancelCountIn(); errorMessage = null
        val updated = media.copy(lastPlayedAt = System.currentTimeMillis())
        upsertHistory(updated)
        load(listOf(updated), playWhenReady = media.kind == MediaKind.VIDEO)
        if (media.kind == MediaKind.AUDIO) startPlaybackWithCountIn()
    }

    fun leavePractice() { savePlaybackState(); pausePlayback() }
    fun pausePlayback() { cancelCountIn(); player.pause() }

    fun togglePlayPause() {
        // Pausing during a countdown cancels it, even if the player itself is not yet playing.
        if (player.isPlaying || countInJob != null) pausePlayback()
        else {
            if (player.playbackState == Player.STATE_ENDED) player.seekTo(0)
            startPlaybackWithCountIn()
        }
    }

    fun seekBy(deltaMs: Long) {
        // An unknown duration is not positive, so only the lower bound of 0 applies.
        val duration = player.duration.takeIf { it > 0 } ?: Long.MAX_VALUE
        player.seekTo((player.currentPosition + deltaMs).coerceIn(0, duration))
    }

    fun seekTo(positionMs: Long) {
        val duration = player.duration.takeIf { it > 0 } ?: Long.MAX_VALUE
        player.seekTo(positionMs.coerceIn(0, duration))
        // Unlike seekBy, an absolute seek stores the new position in history at once.
        savePlaybackState()
    }

    fun stepFrame(forward: Boolean) {
        if (currentMedia?.kind != MediaKind.VIDEO) return
        player.pause()
        val duration = player.duration.takeIf { it > 0 } ?: Long.MAX_VALUE
        val target = adjacentFramePositionMs(player.currentPosition, player.videoFormat?.frameRate, forward)
            .coerceAtMost(duration)
        // The seek is issued while EXACT is set, so it lands on the computed frame rather than a
        // nearby sync point; DEFAULT is restored for ordinary seeks.
        player.setSeekParameters(SeekParameters.EXACT)
        player.seekTo(target)
        player.setSeekParameters(SeekParameters.DEFAULT)
    }

    fun setSpeed(speed: Float) {
        playbackSpeed = speed
        player.playbackParameters = PlaybackParameters(speed)
        preferences.edit { putFloat(KEY_SPEED, speed) }
    }

    fun toggleRepeat() {
        repeatEnabled = !repeatEnabled
        player.repeatMode = if (repeatEnabled) Player.REPEAT_MODE_ALL else Player.REPEAT_MODE_OFF
        preferences.edit { putBoolean(KEY_REPEAT, repeatEnabled) }
    }

    fun toggleShuffle() {
        shuffleEnabled = !shuffleEnabled
        player.shuffleModeEnabled = shuffleEnabled
        preferences.edit { putBoolean(KEY_SHUFFLE, shuffleEnabled) }
    }

    fun updateCountInSeconds(seconds: Int) {
        // Captured before the change, so that an active countdown restarts with the new length
        // while an idle player is not started; the value is clamped, e.g. 12 becomes 10.
        val countdownWasActive = countInJob != null
        countInSeconds = seconds.coerceIn(0, MAX_COUNT_IN_SECONDS)
        preferences.edit { putInt(KEY_COUNT_IN_SECONDS, countInSeconds) }
        if (countdownWasActive) startPlaybackWithCountIn()
    }

    /**
     * Does nothing without current media; otherwise it refreshes lastPlayedAt, which moves the
     * item to the top of history.
     */
    fun savePlaybackState() {
        val media = currentMedia ?: return
        val updated = media.copy(positionMs = max(0L, player.currentPosition), lastPlayedAt = System.currentTimeMillis())
        currentMedia = updated
        upsertHistory(updated)
    }

    /**
     * Saves first so the export holds the current position; "wt" truncates an existing file, and a
     * null stream or any thrown error ends up in the failed Result.
     */
    fun exportBackup(destination: Uri): Result<Unit> = runCatching {
        savePlaybackState()
        val backup = PlayerBackup(history, playbackSpeed, repeatEnabled, shuffleEnabled, countInSeconds)
        getApplication<Application>().contentResolver.openOutputStream(destination, "wt")?.bufferedWriter(Charsets.UTF_8)?.use {
            it.write(PlayerBackupCodec.encode(backup))
        } ?: error("バックアップファイルを作成できませんでした")
    }

    /**
     * Decoding happens before any state changes, so a bad file leaves player, history and
     * preferences untouched; on success the player is emptied and the number of imported history
     * entries is returned.
     */
    fun importBackup(source: Uri): Result<Int> = runCatching {
        val backup = getApplication<Application>().contentResolver.openInputStream(source)?.bufferedReader(Charsets.UTF_8)
            ?.use { PlayerBackupCodec.decode(it.readText()) }
            ?: error("バックアップファイルを開けませんでした")
        cancelCountIn()
        player.stop(); player.clearMediaItems()
        currentMedia = null; playlist = emptyList(); playlistSize = 0
        history = backup.history
        playbackSpeed = backup.playbackSpeed
        repeatEnabled = backup.repeatEnabled
        shuffleEnabled = backup.shuffleEnabled
        countInSeconds = backup.countInSeconds
        player.playbackParameters = PlaybackParameters(playbackSpeed)
        player.repeatMode = if (repeatEnabled) Player.REPEAT_MODE_ALL else Player.REPEAT_MODE_OFF
        player.shuffleModeEnabled = shuffleEnabled
        preferences.edit {
            putString(KEY_HISTORY, serializeHistory(history))
            putFloat(KEY_SPEED, playbackSpeed)
            putBoolean(KEY_REPEAT, repeatEnabled)
            putBoolean(KEY_SHUFFLE, shuffleEnabled)
            putInt(KEY_COUNT_IN_SECONDS, countInSeconds)
            // Marks the one-time count-in default as applied, so an imported 0 is not raised to 3
            // on the next launch.
            putBoolean(KEY_NON_ZERO_COUNT_IN_DEFAULT_APPLIED, true)
        }
        history.size
    }

    /**
     * Repeat and shuffle take effect only for audio, and only the first item starts at its saved
     * position while the others start at 0.
     */
    private fun load(media: List<RecentMedia>, playWhenReady: Boolean) {
        if (media.isEmpty()) return
        isLoadingMedia = true
        try {
            playlist = media; playlistSize = media.size; currentMedia = media.first()
            player.repeatMode = if (media.first().kind == MediaKind.AUDIO && repeatEnabled) {
                Player.REPEAT_MODE_ALL
            } else Player.REPEAT_MODE_OFF
            player.shuffleModeEnabled = media.first().kind == MediaKind.AUDIO && shuffleEnabled
            player.setMediaItems(media.map { MediaItem.Builder().setUri(it.uri).setMediaId(it.uri).build() }, 0, max(0L, media.first().positionMs))
            player.prepare(); player.playWhenReady = playWhenReady
        } finally {
            isLoadingMedia = false
        }
    }

    /**
     * Video or a count-in of zero plays at once; otherwise, with 3 seconds, countInRemaining shows
     * 3, 2, 1 and 0 one second apart, and the job is cleared before play so it no longer counts as
     * a countdown.
     */
    private fun startPlaybackWithCountIn() {
        cancelCountIn()
        if (currentMedia?.kind != MediaKind.AUDIO || countInSeconds == 0) {
            player.play()
            return
        }
        player.pause()
        countInJob = viewModelScope.launch {
            countInRemaining = countInSeconds
            while (countInRemaining > 0) {
                delay(1_000)
                countInRemaining -= 1
            }
            countInJob = null
            player.play()
        }
    }

    /**
     * Also resets the displayed countdown, and works when no count-in is running.
     */
    private fun cancelCountIn() { countInJob?.cancel(); countInJob = null; countInRemaining = 0 }

    /**
     * The new entry goes first and the sort is stable, so it stays ahead of entries with an equal
     * timestamp; the list is capped at 30 and persisted on every call.
     */
    private fun upsertHistory(media: RecentMedia) {
        history = (listOf(media) + history.filterNot { it.uri == media.uri })
            .sortedByDescending { it.lastPlayedAt }
            .take(MAX_HISTORY_ITEMS)
        persistHistory()
    }

    /**
     * Any parse error, including an unknown kind, discards the whole stored history rather than
     * single entries.
     */
    private fun loadHistory(): List<RecentMedia> {
        val json = preferences.getString(KEY_HISTORY, null) ?: return emptyList()
        return runCatching {
            val array = JSONArray(json)
            buildList {
                for (i in 0 until array.length()) {
                    val item = array.getJSONObject(i)
                    add(RecentMedia(item.getString(JSON_URI), item.getString(JSON_NAME), MediaKind.valueOf(item.getString(JSON_KIND)), item.optLong(JSON_POSITION, 0), item.optLong(JSON_LAST_PLAYED, 0)))
                }
            }
        }.getOrDefault(emptyList())
    }

    private fun persistHistory() = preferences.edit { putString(KEY_HISTORY, serializeHistory(history)) }

    /**
     * Uses the same field names as PlayerBackupCodec, so stored and exported entries share one
     * shape.
     */
    private fun serializeHistory(items: List<RecentMedia>): String = JSONArray().apply {
        items.forEach { put(JSONObject().put(JSON_URI, it.uri).put(JSON_NAME, it.displayName).put(JSON_KIND, it.kind.name).put(JSON_POSITION, it.positionMs).put(JSON_LAST_PLAYED, it.lastPlayedAt)) }
    }.toString()

    /**
     * Falls back from the provider's display name to the URI's last path segment, and then to a
     * fixed placeholder.
     */
    private fun queryDisplayName(uri: Uri): String = runCatching {
        getApplication<Application>().contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { cursor ->
            if (cursor.moveToFirst()) cursor.getString(cursor.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME)) else null
        }
    }.getOrNull() ?: uri.lastPathSegment ?: "名称不明"

    /**
     * Errors are swallowed, since URIs that cannot hold a persistable grant still play for the
     * current session.
     */
    private fun persistReadPermission(uri: Uri) {
        runCatching {
            getApplication<Application>().contentResolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
    }

    /**
     * The position is saved before release because savePlaybackState reads the player's current
     * position.
     */
    override fun onCleared() {
        cancelCountIn(); savePlaybackState(); player.removeListener(listener); player.release(); super.onCleared()
    }

    companion object {
        private const val PREFERENCES_NAME = "dance_player_state"
        private const val KEY_HISTORY = "history"
        private const val KEY_SPEED = "speed"
        private const val KEY_REPEAT = "repeat"
        private const val KEY_SHUFFLE = "shuffle"
        private const val KEY_COUNT_IN_SECONDS = "count_in_seconds"
        private const val KEY_NON_ZERO_COUNT_IN_DEFAULT_APPLIED = "non_zero_count_in_default_applied"
        private const val MAX_HISTORY_ITEMS = 30
        private const val DEFAULT_COUNT_IN_SECONDS = 3
        private const val MAX_COUNT_IN_SECONDS = 10
        private const val JSON_URI = "uri"; private const val JSON_NAME = "name"; private const val JSON_KIND = "kind"
        private const val JSON_POSITION = "position"; private const val JSON_LAST_PLAYED = "lastPlayed"
    }
}
