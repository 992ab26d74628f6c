/*
 * Draws the album at an index as a 150 dp record tile that opens its page when clicked.
 */
package app.ink.music

import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

private class AroundAlbumsItem(
    private val items: List<Any?>,
    private val open: (Page) -> Unit,
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        // Throws if that entry is not an Album.
        val album = items[index] as Album
        RecordTile(album, Modifier.width(150.dp), onClick = { open(Page.Record(album.id)) })
    }
}
