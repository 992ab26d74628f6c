/*
 * Turns Spotify search hits into playable songs backed by YouTube. songs runs the search on the IO
 * dispatcher and sends every hit through song at the same time, with at most three permits from
 * gate. It then drops the hits with no match and any repeated ids. song tries the kept matches
 * first, and only on a miss asks YouTube and records the new match. of builds the Song and hands
 * it to YouTube.remember.
 */
package app.ink.music

import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

object SpotifyFind {

    /** At most three YouTube lookups run at once. */
    private val gate = Semaphore(3)

    /** Keeps the found matches in the cache across runs. */
    fun start() = TubeMatches.keepIn(File(Home.cache, "tube-matches.json"))

    /**
     * The songs Spotify's search finds for [text] with [pass], each matched on YouTube.
     * Null when the search itself fails; hits without a match are left out.
     */
    suspend fun songs(text: String, pass: SpotifyCanvas.Pass): List<Song>? = withContext(Dispatchers.IO) {
        // Any error from the search is logged and becomes null, so a failed search returns null
        // rather than an empty list.
        val got = try {
            SpotifySearch.songs(text, pass)
        } catch (t: Throwable) {
            Log.d("spotify search: ${t.message}")
            null
        } ?: return@withContext null

        val found = coroutineScope {
            // Each hit gets its own async job; awaitAll returns results in the order of the hits,
            // not the order they finish.
            got.map { h -> async { gate.withPermit { song(h) } } }.awaitAll()
        }

        // Two hits can land on the same YouTube video; distinctBy keeps the earliest one in search
        // order.
        found.filterNotNull().distinctBy { it.id }
    }

    /**
     * One Spotify hit becomes one playable song: from the kept matches if it was
     * matched before, from a YouTube search otherwise. Null when YouTube has nothing.
     */
    fun song(h: SpotifySearch.Hit): Song? {
        // Kept matches are keyed by the full title and artist strings as Spotify gave them.
        TubeMatches.of(h.title, h.artist)?.let { return of(it) }

        // Only the first credited artist goes to YouTube; for example "A, B" is searched as "A".
        val m    = YouTube.find(h.title, h.artist.substringBefore(", "), h.ms) ?: return null
        val match = TubeMatches.Match(
            id     = m.id,
            title  = h.title,
            artist = h.artist,
            album  = h.album.ifEmpty { m.album },
            ms     = if (h.ms > 0) h.ms else m.duration,
            art    = h.art ?: m.art,
        )
        TubeMatches.found(h.title, h.artist, match)
        return of(match)
    }

    fun of(m: TubeMatches.Match) = Song(
        id = m.id, path = "", title = m.title,
        artist = m.artist, album = m.album,
        albumId = m.id, albumArtist = m.artist.substringBefore(", "),
        duration = m.ms, disc = 1, 0, 0, art = m.art, source = "youtube",
    ).also { YouTube.remember(it) }
}
