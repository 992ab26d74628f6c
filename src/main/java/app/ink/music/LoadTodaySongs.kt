/*
 * Loads every named artist's top songs concurrently within one scope.
 */
package app.ink.music

import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

/** Top-3 songs per artist, loaded in parallel. */
suspend fun loadTodaySongs(today: List<String>): List<List<Song>> = coroutineScope {
    // Results keep input order; any failure cancels the other loads.
    today.map { name -> async { loadArtistTopSongs(name) } }.awaitAll()
}
