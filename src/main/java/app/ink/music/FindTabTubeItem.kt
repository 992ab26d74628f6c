/*
 * Lazy-list item content that picks the TubeAlbum at the given index and shows it in a tile whose
 * click passes that album to open; the index must be within items.
 */
package app.ink.music

import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Renders one album of the Find tab as a 160dp wide [TubeTile].
 */
internal class FindTabTubeItem(
    private val items: List<TubeAlbum>,
    private val open: (TubeAlbum) -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        p1: LazyItemScope,
        it: Int,
    ) {
        val album = items[it]
        // The click lambda is remembered per open and album, so recomposing with the same pair
        // reuses it.
        TubeTile(
            album = album,
            modifier = Modifier.width(160.dp),
            onClick = remember(open, album) { { open(album) } },
        )
    }
}
