/*
 * Draws a looping placeholder list in which a coroutine advances a counter that each recomposition
 * reads. The counter picks which row is highlighted and how many dots each row's two lines show.
 * The tick lives in remembered state, so it survives restarts of the effect and resumes from its
 * last value when motion comes back. The `less` flow both stops the loop and forces every row into
 * its unlit, shortest form.
 */
package app.ink.music

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import kotlin.math.sin

// Placeholder rows whose highlight steps down every four ticks; the ticking and
// the bar wander stop while `less` is set.
@Composable
private fun Finding(rows: Int = 5) {
    val less by Moves.less.collectAsState()
    val tick = remember { mutableIntStateOf(0) }
    // Keyed on `less`, so each change cancels the running loop and starts a new one; while `less`
    // is true the new effect exits at once and the counter stays frozen.
    LaunchedEffect(less) {
        if (less) return@LaunchedEffect
        while (true) { delay(90); tick.intValue++ }
    }
    Column {
        repeat(rows) { r ->
            val lit = !less && (tick.intValue / 4) % (rows + 2) == r
            val color = if (lit) Ink.mid else OFF
            Row(Modifier.padding(top = 14.dp), verticalAlignment = Alignment.CenterVertically) {
                Canvas(Modifier.size(36.dp)) { drawRow(r, lit, tick, this) }
                Column(Modifier.padding(start = 14.dp)) {
                    listOf(Pair(18, 10), Pair(11, 6)).forEachIndexed { line, pair ->
                        val (hi, lo) = pair
                        // sin + 1 spans 0 to 2, so wander spans 0 to hi - lo and the first line
                        // shows 10 to 18 dots; truncation reaches hi only at the sine's peak, and
                        // the per-row and per-line phase offsets keep lines from moving together.
                        val wander = if (less) 0
                            else (((sin(tick.intValue * 0.21 + r * 1.7 + line * 2.3) + 1) * (hi - lo) / 2).toInt())
                        Row(Modifier.padding(top = if (line == 0) 0.dp else 6.dp),
                            horizontalArrangement = Arrangement.spacedBy(2.dp),
                            verticalAlignment = Alignment.Top
                        ) {
                            repeat(lo + wander) {
                                // Only the first, larger line takes the highlight colour; the
                                // second line is always OFF.
                                val c = if (line == 0) color else OFF
                                Box(Modifier.size(if (line == 0) 6.dp else 4.dp).background(c))
                            }
                        }
                    }
                }
            }
        }
        BasicText(said("finding the next ones"), Modifier.padding(top = 14.dp), style = label(Ink.dim))
    }
}
