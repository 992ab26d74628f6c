/*
 * Builds a play callback: for m = [A, null, B] and i = 2 it plays [A, B] from position 1.
 */
package app.ink.music

import androidx.compose.runtime.State

internal fun PlayFromIndex(m: List<Song?>, i: Int): () -> Unit = {
    // Misses are left out of the queue, so the start position counts only the songs found before i.
    Player.play(m.filterNotNull(), m.subList(0, i).count { it != null })
}

/*
 * Starts the player on the songs from index start onward, discarding each pair's string.
 */
class PlayFromIndex(private val start: Int, private val mixtapesDelegate: State<List<Pair<Song, String>>>) : () -> Unit {
    override fun invoke() {
        Player.play(mixtapesDelegate.value.drop(start).map { it.first })
    }
}
