/*
 * Draws parts of an artist page: a big name boxed to its cap height, a dithered photo revealed
 * frame by frame, and graphics-layer helpers for a look effect and a fade. DitheredCells keys
 * frames on song, accent, dot count and print, reuses kept frames or produces new ones, then
 * animates a 0-to-1 value to step through them.
 */
package app.ink.music

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.layout.FirstBaseline
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.sp

// Lays the big name out in a box as tall as its cap height, shifted so the
// first baseline sits on the bottom edge of that box.
private fun MeasureScope.bigNameMeasure(size: Float, m: Measurable, c: Constraints): MeasureResult {
    // Height limits are lifted so the text is never squeezed; the box height is chosen afterwards.
    val p = m.measure(c.copy(minHeight = 0, maxHeight = Int.MAX_VALUE))
    val base = p[FirstBaseline]
    val cap = (size.sp.toPx() * 0.688f).toInt()
    // Shifting up by base minus cap puts the baseline on the bottom edge, e.g. base 60, cap 55
    // places it at y = -5.
    return layout(p.width, cap) { p.place(0, cap - base) }
}

// The dithered photograph: picks a cell grid for the larger side of the box,
// reuses frames already kept for the same key, and steps through the frames
// as `shown` runs from 0 to 1.
@Composable
private fun BoxWithConstraintsScope.DitheredCells(density: Density, print: Print, cover: Cover?, photo: Song) {
    val side = with(density) { maxOf(maxWidth, maxHeight).toPx() }
    val (cell, dots) = remember(side, density.density) { Dither.cells(side, density.density) }
    val born = remember { System.nanoTime() }
    // Stays null without a cover, so no frames are produced.
    val key = remember(cover, dots, print) {
        cover?.let { "${photo.id}|${photo.albumId}|$dots|${it.accent.value}|$print" }
    }
    val ready = remember(key) { key?.let { Dither.kept(it) } }
    val frames by produceState(ready, key) {
        // Already-kept frames skip regeneration.
        if (ready != null || cover == null || key == null) return@produceState
        value = Dither.frames(photo, cover, dots, print, born, key)
    }
    // Starts at 1 when frames were kept, so they show at once without replaying.
    val shown = remember(photo.id, photo.albumId) { Animatable(if (ready != null) 1f else 0f) }
    LaunchedEffect(frames) {
        if (frames != null) shown.animateTo(1f)
    }
    // With 10 frames, shown 0.35 picks frame 3; shown 1 gives 10, clamped to 9.
    frames?.let { f ->
        Dots(f[(shown.value * f.size).toInt().coerceIn(0, f.size - 1)], cell, Modifier.fillMaxSize())
    }
}

// Clips the layer and applies the look's render effect, tinted by the cover's accent.
private fun GraphicsLayerScope.lookedLayer(look: Look, c: Cover, density: Float) {
    clip = true
    renderEffect = Effects.of(look, c.accent, density, 1f, size.width)
}

// Fades the X-ray layer in with `shown`.
private fun GraphicsLayerScope.xrayedLayer(shown: Animatable<Float, AnimationVector1D>) {
    alpha = shown.value
}
