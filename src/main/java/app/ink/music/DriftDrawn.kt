/*
 * Rasterizes a finished text layout into a new bitmap sized to match it, so the pixels can be
 * reused instead of drawing the text again.
 */
package app.ink.music

import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Canvas
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.drawscope.CanvasDrawScope
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.drawText
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection
import kotlin.math.ceil

// Renders the laid-out text once into an offscreen bitmap sized to the text.
internal fun drawDriftBitmap(
    laid: TextLayoutResult,
    density: Density,
    dir: LayoutDirection,
): ImageBitmap {
    // Both dimensions are kept at least 1 px so the bitmap can always be created.
    val w = ceil(laid.size.width.toFloat()).toInt().coerceAtLeast(1)
    val h = laid.size.height.coerceAtLeast(1)
    val bitmap = ImageBitmap(w, h)
    // The canvas wraps the bitmap, so drawing writes directly into its pixels.
    val canvas = Canvas(bitmap)
    // The draw scope is given the bitmap's exact size, and drawText paints the layout from the
    // origin.
    CanvasDrawScope().draw(density, dir, canvas, Size(w.toFloat(), h.toFloat())) {
        drawText(laid)
    }
    return bitmap
}
