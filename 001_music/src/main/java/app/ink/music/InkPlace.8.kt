/*
 * Fills a square tape area with a 5x5 grid of dithered song covers, then lays a black band over it
 * with the week's title and up to two side labels. Both parts size themselves from the available
 * width, so the layout scales with the tape.
 */
package app.ink.music

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/*
 * Part of the InkPlace screen's code: the tape content laid out inside a
 * BoxWithConstraints. It draws the week's distinct song covers in a grid,
 * then the title and, when present, the side labels.
 */
@Composable
private fun BoxWithConstraintsScope.TapeContent(week: Weekly.Week) {
    val side = maxWidth

    // Each cell is a fifth of the width, and cellPx gives Dithered that size in whole pixels.
    val cell = side / 5
    val cellPx = with(LocalDensity.current) { cell.roundToPx() }

    // Songs with the same art count once, or the same albumId when art is null. The list is
    // recomputed only when week.songs changes.
    val distinctSongs = remember(week.songs) { week.songs.distinctBy { it.art ?: it.albumId } }
    // Skipping the grid when the list is empty keeps the modulo below from dividing by zero.
    if (distinctSongs.isNotEmpty()) {
        Column {
            for (row in 0 until 5) {
                Row {
                    for (col in 0 until 5) {
                        // Rows map to indices 0–4, 5–9, 0–4 again, 10–14 and 15–19. For example,
                        // with 3 distinct songs, row 1 col 0 gives 5 % 3 = 2.
                        val ring = when (row) { 2 -> col; 0 -> row * 5 + col; 1 -> row * 5 + col; else -> (row - 1) * 5 + col }
                        val song = distinctSongs[ring % distinctSongs.size]
                        Dithered(song, Modifier.size(cell), cellPx, square = true)
                    }
                }
            }
        }
    }

    // Title size follows the tape width in dp, independent of the font scale.
    val scale = LocalDensity.current.run { 1.dp.toSp().value }
// On a 300dp tape the title is 45dp tall, with a line height of 86% of that.
val titleSize = (side.value * 0.150f * scale).sp

    // This band is declared after the grid, so it draws on top of the covers, centred in the box.
    Column(
        Modifier
            .align(Alignment.Center)
            .fillMaxWidth()
            .background(Ink.black)
            .padding(horizontal = side * 0.05f, vertical = side * 0.032f),
    ) {
        // With softWrap off, a second line appears only when the title itself contains a newline.
        BasicText(week.title.uppercase(), style = headline(titleSize).copy(lineHeight = titleSize * 0.86f), maxLines = 2, overflow = TextOverflow.Ellipsis, softWrap = false)
        if (week.sides.isNotEmpty()) {
            Row(Modifier.fillMaxWidth().padding(top = side * 0.024f), horizontalArrangement = Arrangement.SpaceBetween) {
                // SpaceBetween puts the first label at the left edge and the second at the right.
                week.sides.take(2).forEach { BasicText(it.lowercase(), style = pixel(12.sp, Ink.mid), maxLines = 1, overflow = TextOverflow.Ellipsis, softWrap = false) }
            }
        }
    }
}
