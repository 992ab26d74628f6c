/*
 * Draws one equalizer band on a Canvas that animates in once, splits the band's range into a
 * bounded count of evenly spaced dots, and sends taps and drags to onLevel; drawing and
 * hit-testing receive the same dots and step values, so they stay in agreement.
 */
package app.ink.music

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import kotlinx.coroutines.delay

// An EQ band slider: a column of discrete dots, animated in on entry.
@Composable
private fun Band(
    level: Int, b: Eq.Bands, on: Boolean, modifier: Modifier,
    order: Int = 0, onLevel: (Int) -> Unit
) {
    val rise = remember { Animatable(0f) }
    // staggered rise-in: each band starts 40 ms after the previous one
    LaunchedEffect(Unit) {
        delay(order * 40L)
        rise.animateTo(1f, tween(600, easing = Motion.expo))
    }
    // Range 1500 gives 16 dots, range 200 gives 3 (raised to 9), and range 10000 gives 101 (capped
    // at 41).
    val dots = ((b.max - b.min) / 100 + 1).coerceIn(9, 41)
    // For example, 1500 / 15 = 100. The floor of 1 stops step from being 0 when the range is under
    // 8.
    val step = ((b.max - b.min) / (dots - 1)).coerceAtLeast(1)
    // Keying pointerInput on b restarts both detectors when the band changes, so they use the new
    // range.
    Canvas(
        modifier.pointerInput(b) {
                // tap and drag both set the level from the touch height
                detectTapGestures { onLevel(bandAt(dots, b, step, it.y, size.height.toFloat())) }
            }
            .pointerInput(b) {
                detectDragGestures { change, _ ->
                    onLevel(bandAt(dots, b, step, change.position.y, size.height.toFloat()))
                }
            }
    ) { drawBand(dots, b, step, level, rise, on, this) }
}
