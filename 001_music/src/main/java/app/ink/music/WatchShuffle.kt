/*
 * Collects the player's shuffle flow, passing each value to ShuffleChangeCollector.
 */
package app.ink.music

private suspend fun watchShuffle() =
    Player.shuffle.collect(ShuffleChangeCollector)
