/*
 * Returns at most three top songs for an artist, empty on timeout or missing info.
 */
package app.ink.music

import kotlinx.coroutines.withTimeoutOrNull

suspend fun loadArtistTopSongs(artistName: String): List<Song> {
    // Waits up to 8,000 ms; a timeout yields null instead of throwing.
    val info = withTimeoutOrNull(8_000) { loadArtistInfo(artistName) }
    return (info?.top ?: emptyList()).take(3)
}
