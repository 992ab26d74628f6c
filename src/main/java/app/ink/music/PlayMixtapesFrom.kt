/*
 * Callback that plays the songs from position i onward, read from the state's current list at call
 * time; an i past the end gives an empty list.
 */
package app.ink.music

import androidx.compose.runtime.State

private class PlayMixtapesFrom(private val i: Int, private val mixtapes: State<List<Pair<Song, String>>>) :
    () -> Unit { override fun invoke() { Player.play(mixtapes.value.drop(i).map { it.first }) } }
