/*
 * Passes an output failure at a queue spot to Player.outputFailed with this mpv.
 */
package app.ink.music

internal suspend fun Mpv.listenFailed(at: Int) { Player.outputFailed(this, at) }
