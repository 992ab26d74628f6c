/*
 * Draws the album at a given list position as a tile fixed at 176 dp wide and sends its tap to
 * that album's record page.
 */
package app.ink.music

import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * One tile per album; tapping it opens the album's record page through [open].
 */
internal class RecordItem(private val items: List<Album>, private val open: (Page) -> Unit) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        val album = items[index]
        // The tap lambda builds a new RecordOpenAction on each tap, using the album read when this
        // item was composed.
        RecordTile(album, Modifier.width(176.dp)) { RecordOpenAction(open, album)() }
    }
}
