/*
 * Turns a station's title and artist into a song, asking Picks once per pair and caching the
 * answer, misses included, or passes them to the finder as a search.
 */
package app.ink.music

import java.util.Collections
import java.util.HashMap
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState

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

/*
 * Turns the player's on-air metadata into a library song. rememberAired passes the broadcast title
 * and artist only while a station is playing. rememberAiredSong then resolves that pair
 * asynchronously, restarting only when title or artist change.
 */
@Composable
fun rememberAired(n: Player.Now?): OnAir.Said? {
    val air by Player.onAir.collectAsState()
    return air?.takeIf { n?.song?.station == true && it.title.isNotBlank() && !it.artist.isNullOrBlank() }
}

/** A radio moment's showing track as a real library song — resolved by title + artist. */
@Composable
fun rememberAiredSong(n: Player.Now?): Song? {
    val a = rememberAired(n)
    val airedTitle = a?.title
    val airedArtist = a?.artist
    return produceState<Song?>(null, airedTitle, airedArtist) {
        // Cleared first so the previous song isn't shown while the new pair resolves.
        value = null
        if (a != null) value = OnAirSong.of(a.title, a.artist!!)
    }.value
}
