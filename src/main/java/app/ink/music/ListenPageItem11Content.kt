/*
 * Renders one lazy-list cell as a 170 dp wide TubeTile for the album at the given index. The click
 * goes through a trailing lambda that calls a remembered ListenPageOpenAlbum11 built from open and
 * that album.
 */
package app.ink.music

import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

private class ListenPageItem11Content(private val items: List<Any?>, private val open: (TubeAlbum) -> Unit) {

        @Composable
        fun invoke(scope: LazyItemScope, index: Int) {
            // An entry that is not a TubeAlbum fails here with ClassCastException, so items must
            // hold only albums.
            val album: TubeAlbum = items.get(index) as TubeAlbum
            val modifier: Modifier = Modifier.width(170.dp)
            // The click handler is kept across recompositions until open or the album changes
            val onClick: () -> Unit = remember(open, album) { ListenPageOpenAlbum11(open, album) }
            // The label is left at its default
            TubeTile(
                    album,
                    modifier,
                ) { onClick() }
        }
    }
