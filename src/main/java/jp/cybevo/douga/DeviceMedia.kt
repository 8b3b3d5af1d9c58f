/*
 * Holds one media item's content URI, display name and duration in milliseconds.
 */
package jp.cybevo.douga

import android.net.Uri

data class DeviceMedia(
    val uri: Uri,
    val displayName: String,
    val durationMs: Long
)
