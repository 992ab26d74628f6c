/*
 * Turns each string pair into a song through findSong, one song per pair; null where none is found.
 */
package app.ink.music

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

/** Looks up the pairs six at a time, each lookup on the IO dispatcher, and waits for every batch before the next. */
internal class FavoritesFound(private val today: List<Pair<String, String>>) {
    /**
     * Results keep input order because chunked, flatMap and awaitAll preserve it; each pair is
     * passed with its second element first.
     */
    suspend operator fun invoke(scope: CoroutineScope): List<Song?> =
        today.chunked(6).flatMap { bunch ->
            bunch.map { (a, t) -> scope.async(Dispatchers.IO) { findSong(t, a) } }.awaitAll()
        }
}
