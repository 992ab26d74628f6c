/*
 * Draws the album at a list index as a 160dp tile, and clicking the tile opens that album through
 * the callback; index must lie within items.
 */
package app.ink.music

import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** One album tile in a mood page's lazy list. */
class MoodAlbumItem(private val items: List<TubeAlbum>, private val open: (TubeAlbum) -> Unit) {
  @Composable operator fun invoke(scope: LazyItemScope, index: Int) {
    val a = items[index]
    // Keyed on the callback and album, so recomposition keeps one click lambda.
    val tile = remember(open, a) { { open(a) } }
    TubeTile(a, Modifier.width(160.dp), null, tile)
  }
}
