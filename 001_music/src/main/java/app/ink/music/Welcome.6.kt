/*
 * Builds pieces of a welcome screen: a grid of dithered song covers whose rows each move through
 * their own graphics layer, driven by one shared animation State, and a "no phone" link. The link
 * calls TubeAccount.stop() before it runs the caller's skip action.
 */
package app.ink.music

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.requiredHeight
import androidx.compose.foundation.layout.requiredWidth
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
private fun BoxWithConstraintsScope.driftContent(run: State<Float>, all: List<Song>) {
    // enough rows of covers to fill the available height
    val rows = ((maxHeight + DRIFT_GAP) / (DRIFT_COVER + DRIFT_GAP)).toInt() + 1
    val across = 8
    // Eight covers plus seven gaps; requiredWidth lets the row be wider than the box by ignoring
    // incoming constraints.
    val wide = DRIFT_COVER * across + DRIFT_GAP * (across - 1)
    Column(
        Modifier.requiredHeight((DRIFT_COVER + DRIFT_GAP) * rows - DRIFT_GAP),
        verticalArrangement = Arrangement.spacedBy(DRIFT_GAP), horizontalAlignment = Alignment.Start,
    ) {
        for (row in 0 until rows) {
            val way = if (row % 2 == 0) -1 else 1  // direction alternates from row to row
            // Each row gets its own phase offset, for example row 3 passes 2.1f to driftLayer.
            val lag = row * 0.7f
            Row(Modifier.requiredWidth(wide)
                .graphicsLayer { driftLayer(way, run, lag, this) },
                horizontalArrangement = Arrangement.spacedBy(DRIFT_GAP),
                verticalAlignment = Alignment.Top,
            ) {
                for (place in 0 until across) {
                    // The all list must not be empty, or % all.size throws; for example row 1,
                    // place 2 picks index 11 modulo the size.
                    val f = all[(row * 5 + place * 3) % all.size]
                    // Ties each cover's composition to its grid slot.
                    key(row, place) {
                        Dithered(f, Modifier.size(DRIFT_COVER), 340)
                    }
                }
            }
        }
    }
}

@Composable
private fun RowScope.phoneStepContent(paired: Boolean, onSkip: () -> Unit) {
    // Shows nothing once paired; remember rebuilds the lambda only when onSkip changes.
    if (!paired) Word("no phone", pixel(14.sp, Ink.mid),
        onClick = remember(onSkip) { { TubeAccount.stop(); onSkip() } },
        pad = 8.dp)
}
