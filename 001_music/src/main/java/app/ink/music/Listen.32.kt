/*
 * Builds the "LISTS" shelf of tiles, each opening a Page through the open callback when clicked.
 * The fixed tiles come first: loved songs, the year's listening minutes and songs kept on this
 * computer. After them come the user's own lists, a full-width field for making a new list, server
 * playlists, followed albums and albums. Hidden lists come last, behind a toggle whose state lives
 * in HiddenLists.shown rather than in this composable.
 */
package app.ink.music

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun ListsTiles(
    loved: List<Song>,
    mine: List<HereLists.Mine>,
    playlists: List<Server.Playlist>,
    followed: List<TubeAlbum>,
    albums: List<TubeAlbum>,
    hiddenLists: List<TubeAlbum>,
    open: (Page) -> Unit
) {
    // The ids give the count and the songs feed the mosaic, so each tile recomposes when its flow
    // changes.
    val keptIds by Kept.ids.collectAsState()
    val kept by Kept.songs.collectAsState()
    val shownHidden by HiddenLists.shown
    Shelf("LISTS") {
        item {
            // Only a count of exactly one is singular: 1 gives "1 song", while 0 and 2 give "0
            // songs" and "2 songs".
            ListTile("loved", "${loved.size} " + if (loved.size == 1) "song" else "songs",
                { open(Page.List("~loved", "loved")) }) { Mosaic(loved, "loved") }
        }
        item {
            // minutes is 0 until the count comes back; that reads as "starts now", not "0 minutes".
            val minutes by produceState(0L) { value = Year.minutes() }
            // "%,d" groups digits by the default locale, so 12345 reads "12,345 minutes so far" in
            // English.
            val much = if (minutes > 0L) "%,d minutes so far".format(minutes) else "starts now"
            ListTile("your year", much, { open(Page.Year) }) { YearArt(minutes) }
        }
        item {
            ListTile("kept on this computer", "${keptIds.size} " + if (keptIds.size == 1) "song" else "songs",
                { open(Page.List("ink:kept", "kept on this computer")) }) { Mosaic(kept, "kept") }
        }
        items(mine, key = { h -> h.id }) { h -> MineTile(h, open) }
        item(span = { GridItemSpan(maxLineSpan) }) {
            NewList { name ->
                val m = HereLists.make(name, emptyList())
                open(Page.List(m.id, m.name))
            }
        }
        items(playlists, key = { p -> p.id }) { p -> PlaylistTile(p, open) }
        // Prefixes keep keys unique across the album lists, which may share urls.
        items(followed, key = { a -> "f" + a.url }) { a -> AlbumTile(a, open) }
        items(albums, key = { a -> a.url }) { a -> AlbumTile(a, open) }
        if (hiddenLists.isNotEmpty()) {
            item(span = { GridItemSpan(maxLineSpan) }) {
                // Clicking flips the shared flag, which recomposes this shelf and adds or drops
                // the hidden tiles below.
                Word(if (shownHidden) "hide them again" else "${hiddenLists.size} hidden",
                    pixel(12.sp, Ink.dim),
                    Modifier.padding(vertical = 12.dp),
                    8.dp) { HiddenLists.shown.value = !shownHidden }
            }
            if (shownHidden) items(hiddenLists, key = { a -> "h" + a.url }) { a -> AlbumTile(a, open) }
        }
    }
}
