/*
 * Lists the four screens the app distinguishes: home, video, audio and history.
 */
package jp.cybevo.douga

enum class AppScreen {
    HOME,
    VIDEO,
    AUDIO,
    HISTORY
}
