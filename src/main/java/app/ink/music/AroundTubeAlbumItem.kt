/*
 * Lazy list item content that shows each entry as a 150 dp TubeTile which opens that album's Tube
 * page.
 */
package app.ink.music

import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class AroundTubeAlbumItem(private val items: List<Any?>, private val open: (Page) -> Unit) {

    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        // An entry that is null or not a TubeAlbum makes this cast throw.
        val r = items[index] as TubeAlbum
        // Keyed on open and r, so the callback is rebuilt only when one of them changes.
        TubeTile(r, Modifier.width(150.dp), onClick = remember(open, r) { TubeOpen(open, r) })
    }
}
