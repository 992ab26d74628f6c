/*
 * Draws the pixel canvases for a tuning display. One canvas colours columns by the shares of the
 * tuned mix and sets each column's height from the tick counter, another fades a layer by an
 * animated value, and a third scatters pixels at random. Random is seeded from the tick, so the
 * same tick redraws the same noise and advancing the tick moves the pattern.
 */
package app.ink.music

import androidx.compose.animation.core.Animatable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import java.util.Random
import kotlin.math.sin
import kotlin.ranges.coerceIn

/** Draws the pixel grid: one column per slot, coloured by the "yours" and "near" shares of the
 *  tuned mix, lit to a height made of a slow wave, some noise and a bump around the hovered
 *  position. The column under the tuned position is drawn in the needle colour. */
internal fun pixelsCanvas(cols: Int, rows: Int, tuned: Float, newColour: Color, hover: Float?, moving: Boolean, needle: Color, settle: MutableIntState, tick: MutableIntState, canvas: androidx.compose.ui.graphics.drawscope.DrawScope) {
    // A negative settle value skips the whole draw.
    if (settle.intValue < 0) return
    val side = canvas.size.width / cols
    val cell = canvas.size.height / rows
    // getValue throws if the mix lacks a "yours" or "near" key.
    val mix = FrequencyMix.shares(FrequencyMix.Dials(tuned.toDouble()))
    val ours = mix.getValue("yours").toFloat()
    val near = mix.getValue("near").toFloat()
    // The clamp keeps tuned 1.0, which gives cols, inside the last column.
    val at = (tuned * cols).toInt().coerceIn(0, cols - 1)   // column under the needle
    val rnd = Random(tick.intValue * 7919L)
    for (x in 0 until cols) {
        val fx = (x + 0.5f) / cols
        // Colour bands go left to right: ours 0.5, near 0.3 and 10 columns give ink for columns
        // 0–4, mid for 5–7, and newColour for 8–9.
        val colour = when {
            fx < ours -> Ink.ink
            fx < ours + near -> Ink.mid
            else -> newColour
        }
        val trail = if (hover != null) {            // a bump around the hovered position
            // A Gaussian bump, measured in columns, peaks at 6 cells under the hover.
            val d = (fx - hover) * cols; 6.0 * kotlin.math.exp(-d * d / 6.0)
        } else 0.0
        // Height is a base of 4, a sine of ±3, 3 more in the left quarter, a random 0–5 while
        // moving (else 2), plus the trail, clamped to 1..rows.
        val lit = (4 + sin(x / 3.2 + tick.intValue * 0.15) * 3 + (if (x < cols / 4) 3 else 0) +
            (if (moving) rnd.nextInt(6) else 2) + trail).toInt().coerceIn(1, rows)
        for (y in 0 until rows) {
            val c = when {
                // The needle column overrides every row, lit or not.
                x == at -> needle
                y < lit -> colour
                else -> OFF
            }
            // Rows count up from the bottom edge.
            if (Hand.dots) canvas.drawCircle(c, minOf(side, cell) * 0.32f,
                Offset((x + 0.5f) * side, canvas.size.height - (y + 0.5f) * cell))
            else canvas.drawRect(c, topLeft = Offset(x * side + side * 0.12f, canvas.size.height - (y + 1) * cell + cell * 0.12f), size = androidx.compose.ui.geometry.Size(side * 0.76f, cell * 0.76f))
        }
    }
}

private fun foundTileLayer(clear: Animatable<Float, androidx.compose.animation.core.AnimationVector1D>, layer: androidx.compose.ui.graphics.GraphicsLayerScope) { layer.alpha = clear.value }

/** Scattered lit pixels on a 6×6 grid, reseeded from the tick and the row. */
internal fun findingCanvas(r: Int, lit: Boolean, tick: MutableIntState, canvas: androidx.compose.ui.graphics.drawscope.DrawScope) {
    val n = 6; val s = canvas.size.width / n
    val rnd = Random(tick.intValue * 31L + r * 7L)
    for (x in 0 until n) for (y in 0 until n) {
        // About one cell in three is lit.
        val c = if (rnd.nextInt(3) == 0) (if (lit) Ink.ink else Ink.mid) else OFF
        canvas.drawRect(c, topLeft = Offset(x * s + s * 0.12f, y * s + s * 0.12f), size = androidx.compose.ui.geometry.Size(s * 0.76f, s * 0.76f))
    }
}
