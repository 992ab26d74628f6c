/*
 * Renders one entry of a mixed list as a 176dp-wide tile, picking the tile kind by whether the
 * item is an Album or a TubeAlbum, and passes clicks to open with that item.
 */
package app.ink.music

import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class ArtistPageMixedItem(
    private val items: List<Any?>,
    private val open: (Any?) -> Unit,
    ) {
        @Composable
        operator fun invoke(itemScope: LazyItemScope, index: Int) {
            val it = items[index]
            if (it is app.ink.music.Album) RecordTile(it,
                Modifier.width(176.dp),
                subtitle = if (it.year > 0) it.year.toString() else "yours",
                onClick = remember(open, it) { { open(it) } })
            else TubeTile((it as TubeAlbum), Modifier.width(176.dp),
                subtitle = it.dated.ifEmpty { "youtube music" },
                onClick = remember(open, it) { { open(it) } })
        }
    }
