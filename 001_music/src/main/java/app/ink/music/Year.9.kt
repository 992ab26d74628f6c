/*
 * Draws the "when you listen" card for a year: a headline and peak hour, then one column of
 * stacked squares per entry in `y.hours`, all tinted from the top song's cover. The column heights
 * share one animation value. `grow` goes from 0 to 1 after a short delay, so every column rises
 * together. The busiest hour is drawn in the cover's accent colour.
 */
package app.ink.music

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay

@Composable
private fun Hours(y: Year, modifier: Modifier) {
    val cover = rememberCover(y.songs.firstOrNull()?.first?.song(), 320)
    val accent = cover?.accent ?: Ink.ink
    // Coercing to at least 1 keeps the division below from dividing by zero, and an empty hours
    // list also yields 1.
    val most = y.hours.maxOrNull()?.coerceAtLeast(1L) ?: 1L
    // When several hours tie for the maximum, the earliest one is the peak.
    val peak = y.hours.indexOf(most)
    val grow = remember { Animatable(0f) }
    // Keyed on Unit, the rise runs once, when the card enters composition. It waits 300 ms, then
    // animates for 900 ms.
    LaunchedEffect(Unit) {
        delay(300L)
        grow.animateTo(1f, tween(900, easing = Motion.expo))
    }
    Column(modifier) {
        Head("WHEN YOU LISTEN")
        Spacer(Modifier.height(16.dp))
        BasicText(listener(y.hours), style = headline(48.sp).copy(lineHeight = 48.sp))
        BasicText("most at " + hourSaid(peak), Modifier.padding(top = 8.dp), style = pixel(12.sp, Ink.mid))
        Spacer(Modifier.height(28.dp))
        val cells = 12
        Row(Modifier.fillMaxWidth().height(240.dp), horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.Bottom) {
            // Example: with most = 40, m = 10 and grow = 1, 10 / 40 × 12 rounds to 3 squares. At
            // grow = 0.1 it rounds to 0, which is lifted to 1 because m > 0.
            y.hours.forEachIndexed { h, m ->
                // Stacked squares per hour, scaled to the busiest hour; any listening shows at least one
                val lit = Math.round(m.toFloat() / most * cells * grow.value).let { if (m > 0L) it.coerceAtLeast(1) else 0 }
                Column(Modifier.weight(1f).fillMaxHeight(), verticalArrangement = Arrangement.spacedBy(4.dp, Alignment.Bottom)) {
                    repeat(lit) {
                        Box(Modifier.fillMaxWidth().aspectRatio(1f).background(if (h == peak) accent else Ink.mid))
                    }
                }
            }
        }
        Spacer(Modifier.height(8.dp))
        Row(Modifier.fillMaxWidth()) {
            // Each label takes an equal quarter of the width, and its text sits at the left of its
            // slot.
            listOf("12 am", "6 am", "noon", "6 pm").forEach {
                BasicText(it, Modifier.weight(1f), style = pixel(12.sp, Ink.mid))
            }
        }
    }
}
