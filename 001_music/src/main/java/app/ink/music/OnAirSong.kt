/*
 * Turns a station's title and artist into a song, asking Picks once per pair and caching the
 * answer, misses included, or passes them to the finder as a search.
 */
package app.ink.music

import java.util.Collections
import java.util.HashMap

/** Matches what a station is playing to a song. */
object OnAirSong {

    /** The song for this title and artist, looked up once and remembered, a miss included. */
    suspend fun of(title: String, artist: String): Song? {
        // The key is lowercased, so pairs differing only in case share one entry.
        val k = "$artist/$title".lowercase()
        if (k in found) return found[k]
        return Picks.song(title, artist).also { found[k] = it }
    }

    /** Hands the artist and title to the finder as a search. */
    fun find(title: String, artist: String) {
        Finding.query = "$artist $title"
        Nav.find()
    }
    private val found = Collections.synchronizedMap(HashMap<String, Song?>())
}
