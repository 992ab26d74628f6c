/*
 * Draws one lazy list row with the song at the index, a lowercase "artist · album" subtitle, and a
 * click that plays songs from that index, remembered per songs and index.
 */
package app.ink.music

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

class ItemsIndexedContent(
    private val items: List<Song>,
    private val open: (Page) -> Unit,
    private val songs: List<Song>,
) {

    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val s = items[index]
        val view = (s.artist + "  ·  " + s.album).lowercase()
        val play = remember(songs, index) { { Player.play(songs, index) } }
        SongRow(song = s, subtitle = view, open = open, onClick = play, songs = songs)
    }

}
