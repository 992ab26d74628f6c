/*
 * Draws one lazy-list item: a caller-supplied rule, a label, then the given songs, either split
 * across two side-by-side columns or stacked in one width-capped column. Every row's play action
 * hands Player the full list plus the song's position in it, so playback always continues through
 * the whole list.
 */
package app.ink.music

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
private fun LazyItemScope.artistPageItem(
    rule: @Composable () -> Unit,
    theirs: List<Song>,
    wide: Boolean,
    open: (Song) -> Unit,
) = Column {
    rule()
    Label("yours")
        // Rounding up puts any odd song in the first column: for 7 songs half is 4, so columns
        // hold indices 0–3 and 4–6.
        val half = (theirs.size + 1) / 2
        // wide: theirs split into two columns; the play index counts across both
        if (wide && theirs.size > 3) Row(horizontalArrangement = Arrangement.spacedBy(60.dp), verticalAlignment = Alignment.Top) {
            // Column c starts at c * half, so column 1 row 2 plays index 4 + 2 = 6.
            listOf(theirs.take(half), theirs.drop(half)).forEachIndexed { c, part ->
                Column(Modifier.weight(1f)) { part.forEachIndexed { n, it ->
                    SongRow(
                        it,
                        sub = it.album.lowercase().ifEmpty { null },
                        onOpen = open,
                        onPlay = remember(theirs, c, half, n) { { Player.play(theirs, c * half + n) } },
                    ) }
                }
            }
        } else Column(Modifier.widthIn(max = SONGS)) { theirs.forEachIndexed { n, it ->
            SongRow(
                it,
                sub = it.album.lowercase().ifEmpty { null },
                onOpen = open,
                context = theirs,
                onPlay = remember(theirs, n) { { Player.play(theirs, n) } },
            ) }
        }
}
