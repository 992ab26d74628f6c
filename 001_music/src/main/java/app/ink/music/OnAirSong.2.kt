/*
 * Turns the player's on-air metadata into a library song. rememberAired passes the broadcast title
 * and artist only while a station is playing. rememberAiredSong then resolves that pair
 * asynchronously, restarting only when title or artist change.
 */
package app.ink.music

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState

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
