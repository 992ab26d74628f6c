/*
 * Lays out the first album as a wide tile, with up to two rows of equal smaller album tiles to its
 * right. A shared words state feeds into both tile widths. Every tile gets a callback that opens
 * Page.Record for its album's id.
 */
package app.ink.music

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp

// Lays out the leading album as a large tile, beside a column holding up to two rows
// of smaller album tiles.
@Composable
private fun BoxWithConstraintsScope.listenContent(
    first: List<Album>,
    open: (Page) -> Unit,
) {
    val minTile = 160.dp
    val gap = 20.dp
    // Gives the number of 160dp columns that fit, with a floor of five. For example, 1000dp gives
    // 1020/180 = 5.67, so cols is 5 and beside is 3.
    val cols = ((maxWidth + gap) / (minTile + gap)).toInt().coerceAtLeast(5)
    val beside = cols - 2
    val density = LocalDensity.current
    // Starts at 64dp and is passed to onTileSized with each small tile's measured size.
    val words = remember { mutableStateOf(64.dp) }
    // Chosen so that big, beside tiles and their gaps add up to exactly maxWidth.
    val tile = (maxWidth - gap * (beside + 1) - wordsWidth(words)) / (beside + 2)
    val big = tile * 2 + gap + wordsWidth(words)

    Row(horizontalArrangement = Arrangement.spacedBy(gap), verticalAlignment = Alignment.Top) {
        first.firstOrNull()?.let { RecordTile(it, Modifier.width(big)) { open(Page.Record(it.id)) } }
        Column(verticalArrangement = Arrangement.spacedBy(gap), horizontalAlignment = Alignment.Start) {
            // Skips the big album and keeps at most two rows. Chunking can leave the last row
            // short.
            first.drop(1).take(beside * 2).chunked(beside).forEach { row ->
                Row(horizontalArrangement = Arrangement.spacedBy(gap), verticalAlignment = Alignment.Top) {
                    row.forEach { album ->
                        RecordTile(
                            album,
                            Modifier.width(tile).onSizeChanged { onTileSized(density, words, it) },
                        ) { open(Page.Record(album.id)) }
                    }
                }
            }
        }
    }
}
