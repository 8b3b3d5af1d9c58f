/*
 * Groups recent-media history with playback speed, repeat, shuffle and count-in seconds settings.
 */
package jp.cybevo.douga

data class PlayerBackup(
    val history: List<RecentMedia>,
    val playbackSpeed: Float,
    val repeatEnabled: Boolean,
    val shuffleEnabled: Boolean,
    val countInSeconds: Int
)
