/*
 * One history entry: URI, shown name, kind, resume position, last-played time.
 */
package jp.cybevo.douga

data class RecentMedia(
    val uri: String,
    val displayName: String,
    val kind: MediaKind,
    val positionMs: Long,
    val lastPlayedAt: Long,
)
