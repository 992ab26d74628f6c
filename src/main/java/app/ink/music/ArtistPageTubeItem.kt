/*
 * Renders items[index] as a 150dp-wide TubeTile whose subtitle is its dated text, or "single" when
 * that text is empty.
 */
package app.ink.music

import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

private class ArtistPageTubeItem(
    private val items: List<TubeAlbum>,
    private val open: (Any?) -> Unit,
    ) {
        @Composable
        operator fun invoke(itemScope: LazyItemScope, index: Int) {
            val it = items[index]
            TubeTile(it, Modifier.width(150.dp),
                subtitle = it.dated.ifEmpty { "single" }, onClick = remember(open, it) { { open(it) } })
        }
    }
