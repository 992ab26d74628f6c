/*
 * Draws one lazy-grid cell for an entry cast to TubeAlbum, with its title, a joined subtitle, and
 * a tap action that passes the entry to open.
 */
package app.ink.music

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable

// A followed artist: the title, then "following" and the lower-cased artist name.
class ListsTilesAlbumItem(
    private val items: List<@JvmSuppressWildcards Any?>,
    private val open: (@JvmSuppressWildcards TubeAlbum) -> Unit
) : @Composable (LazyGridItemScope, Int) -> Unit {
    @Composable override fun invoke(scope: LazyGridItemScope, index: Int) {
        val artist = items[index] as TubeAlbum
        // filter drops empty parts, so an empty artist field leaves just "following" with no
        // separator.
        ListTile(
            artist.title,
            listOf("following", artist.artist.lowercase()).filter(String::isNotEmpty).joinToString("  ·  "),
            onClick = { open(artist) }
        ) { ListsTilesAlbumContent(artist) }
    }
}
