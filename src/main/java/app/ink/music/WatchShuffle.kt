/*
 * Collects the player's shuffle flow, passing each value to ShuffleChangeCollector.
 */
package app.ink.music

internal suspend fun watchShuffle(): Nothing =
    Player.shuffle.collect(ShuffleChangeCollector)
