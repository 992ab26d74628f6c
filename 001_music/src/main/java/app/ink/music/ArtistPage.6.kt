/*
 * Builds parts of an artist page: a helper that adds a labelled, horizontally scrolling shelf to a
 * lazy list, and a function that samples an image's lower band to choose a dimming factor.
 */
package app.ink.music

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.text.BasicText
import androidx.compose.ui.graphics.ImageBitmap
import kotlin.math.min

// A labelled shelf added to the page's lazy list as a single keyed item; its entries scroll
// in a row under the label.
private fun LazyListScope.shelf(key: String, label: String, content: LazyListScope.() -> Unit) {
    item(key = key) {
        Column {
            BasicText(label)
            LazyRow(content = content)
        }
    }
}

// Picks a dimming factor for an image from the brightness of the lower part of its
// centred square crop, where the name sits.
fun nameDim(image: ImageBitmap): Float {
    val w = image.width
    val h = image.height
    val side = min(w, h)
    val cx = (w - side) / 2
    val cy = (h - side) / 2
    // The band covers the bottom 30% of the square; for a 1000x800 image, side is 800, cx 100, cy
    // 0, top 560, giving 240 rows.
    val top = cy + side * 7 / 10
    val bottom = cy + side
    val rows = bottom - top
    val buf = IntArray(side * rows)
    // Pixels that can't be read leave the image undimmed.
    try {
        image.readPixels(buf, cx, top, side, rows)
    } catch (t: Throwable) {
        return 1f
    }
    // The stride keeps about 96 samples per row; side 800 gives step 8.
    val step = maxOf(1, side / 96)
    val lum = ArrayList<Float>()
    var y = 0
    while (y < rows) {
        var x = 0
        while (x < side) {
            val c = buf[y * side + x]
            // Alpha is ignored, and the Rec. 601 luma weights are applied to red, green and blue.
            val r = (c shr 16) and 0xFF
            val g = (c shr 8) and 0xFF
            val b = c and 0xFF
            lum.add((0.299f * r + 0.587f * g + 0.114f * b) / 255f)
            x += step
        }
        y += step
    }
    if (lum.isEmpty()) return 1f
    // After sorting, bright 0.8 yields 0.5, and bright 1.0 yields 0.4.
    lum.sort()
    val bright = lum[lum.size * 9 / 10] // 90th percentile of the sampled luminance
    // Only images brighter than 0.4 are scaled back, and never below 0.4.
    return if (bright <= 0.4f) 1f else (0.4f / bright).coerceAtLeast(0.4f)
}
