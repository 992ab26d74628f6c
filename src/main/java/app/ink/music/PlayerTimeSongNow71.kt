/*
 * Delegates to Player.frequencyAgain, returning its result unchanged.
 */
package app.ink.music

internal fun playerTimeSongNow71() = Player.frequencyAgain()
