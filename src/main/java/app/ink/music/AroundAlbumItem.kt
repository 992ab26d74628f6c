/*
 * Lazy list item content that shows each entry as a 150 dp RecordTile which opens that album's
 * record page.
 */
package app.ink.music

import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class AroundAlbumItem(private val items: List<Any?>, private val open: (Page) -> Unit) {

    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        // An entry that is null or not an Album makes this cast throw.
        val r = items[index] as Album
        // Keyed on open and r, so the callback is rebuilt only when one of them changes.
        RecordTile(r, Modifier.width(150.dp), onClick = remember(open, r) { RecordOpen(open, r) })
    }
}
