/*
 * Turns outside playlist entries into playable songs. A library song with the same title and
 * artist key is used first, and otherwise YouTube is searched. Results keep input order, with null
 * where nothing matched, and the callback reports the running count.
 */
package app.ink.music

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

// Resolve playlists that came from somewhere else into songs we can actually play.
object Import {

    // Searches run together, in batches of eight.
    suspend fun match(
        songs: List<SpotifyLibrary.Said>,
        found: (Int) -> Unit = {}
    ): List<Song?> = coroutineScope {
        // Your own library first. If you already own the song there is nothing to search for.
        val mine = Library.songs.value.associateBy { Radio.key(it.title, it.artist) }
        var done = 0
        // Each chunk is awaited before the next starts, so at most eight searches run at once, and
        // flatMap keeps results in order.
        songs.chunked(8).flatMap { chunk ->
            chunk.map { s ->
                async(Dispatchers.IO) {
                    val have = mine[Radio.key(s.title, s.artist)]
                    // The artist check applies only to the search result; a library hit is kept as
                    // it is.
                    val got = have ?: YouTube.find(s.title, s.artist, s.ms)
                        // have it only if the artist matches too
                        ?.takeIf { SpotifyLibrary.sameArtist(it.artist, s.artist) }
                    // Count from whichever lane finishes, not list order.
                    synchronized(Import) { done += 1; found(done) }
                    got
                }
            }.awaitAll()
        }
    }
}
