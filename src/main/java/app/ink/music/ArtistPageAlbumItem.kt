/*
 * Builds one album tile by list index, reading the item from a shared untyped list.
 */
package app.ink.music

import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Item of the artist's album row: a 150dp-wide tile that opens the album.
@Composable
fun ArtistPageAlbumItem(
    items: List<Any?>,
    open: (Page) -> Unit,
    scope: LazyItemScope,
    it: Int
) {
    // Throws ClassCastException if the item at this index is not a TubeAlbum.
    val r = items[it] as TubeAlbum
    val album = r
    val modifier = Modifier.width(150.dp)
    // Keyed on open and r, so the tap lambda is rebuilt only when either changes, not on every
    // recomposition.
    val function = remember(open, r) {
        { open(Page.Tube(r)) }
    }
    TubeTile(album, modifier, onClick = function)
}
