/*
 * Holds the shared widths and draws the folded rail as one top-aligned row with the INK wordmark
 * and a fold control. A tap on the wordmark runs the caller's onInk, while the fold sets RailFold
 * to false itself.
 */
package app.ink.music

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

val NOW = 540.dp
val READ = 640.dp

val NOW_MOST = 1200.dp

/**
 * The least width equals NOW, so the allowed range is 540 to 1200 dp, with 540 as both default and
 * floor.
 */
val NOW_LEAST = NOW

/** Width of the folded rail. */
val FOLDED = 112.dp

// The pixel patterns the fold controls draw.
val FOLD_LEFT = listOf("..#", ".#.", "#..", ".#.", "..#")
val FOLD_RIGHT = listOf("#..", ".#.", "..#", ".#.", "#..")

/** The folded rail: the wordmark, and a fold that opens the rail again. */
@Composable fun FoldedRail(onInk: () -> Unit) {
    // The column takes the FOLDED width and starts its content at SIDE, and 40 dp below TOP.
    Column(
        Modifier.width(FOLDED).fillMaxHeight()
            .padding(start = SIDE, top = TOP + 40.dp),
        verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start,
    ) {
        Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            // The wordmark hands its tap to the caller; the fold beside it unfolds the rail.
            Word("INK", headline(22.sp), Modifier.padding(vertical = 2.dp), 6.dp, onClick = onInk)
            Spacer(Modifier.width(10.dp))
            // The fold shows the FOLD_RIGHT words in the dim ink, and the fold does not pass
            // through onInk.
            Pixel(FOLD_RIGHT, "the places beside", Ink.dim, Modifier, 2.dp) { RailFold.set(false) }
        }
    }
}
