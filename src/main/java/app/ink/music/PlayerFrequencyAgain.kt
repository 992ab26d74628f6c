/*
 * Delegates to Player.frequencyAgain, returning its result unchanged.
 */
package app.ink.music

internal fun playerFrequencyAgain() = Player.frequencyAgain()
