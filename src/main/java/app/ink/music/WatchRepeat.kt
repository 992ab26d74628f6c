/*
 * Collects the player's repeat flow so each emitted value triggers a LoopStatus change.
 */
package app.ink.music

internal suspend fun watchRepeat(): Nothing =
    Player.repeat.collect(LoopStatusCollector)
