/*
 * Starts the player on the songs from index start onward, discarding each pair's string.
 */
package app.ink.music

import androidx.compose.runtime.State

class PlayFromIndex(private val start: Int, private val mixtapesDelegate: State<List<Pair<Song, String>>>) : () -> Unit {
    override fun invoke() {
        Player.play(mixtapesDelegate.value.drop(start).map { it.first })
    }
}
