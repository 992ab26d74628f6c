/*
 * Pairs a Player.Now with an OnAir.Said, in that order, unchanged.
 */
package app.ink.music

private suspend fun combineNowAndSaid(n: Player.Now, s: OnAir.Said): Pair<Player.Now, OnAir.Said> =
    n to s
