/*
 * Distinguishes the two kinds of media the player opens: video and audio.
 */
package jp.cybevo.douga

enum class MediaKind {
    VIDEO,
    AUDIO
}
