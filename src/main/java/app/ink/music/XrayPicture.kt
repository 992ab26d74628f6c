/*
 * Reads the cover's pixels, passes them with the accent as ARGB to Xray, and returns the result as
 * an ImageBitmap.
 */
package app.ink.music

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.graphics.toComposeImageBitmap
import java.awt.image.BufferedImage

// X-ray plate of the cover, tinted by its accent.
fun xrayPicture(c: Cover): ImageBitmap {
        val w = c.image.width
        val h = c.image.height
        val pixels = IntArray(w * h)
        c.image.readPixels(pixels)
        val xray = Xray.of(pixels, c.accent.toArgb())
        val out = BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB)
        // A scan width of w reads the flat array row by row, covering all w*h pixels.
        out.setRGB(0, 0, w, h, xray, 0, w)
        return out.toComposeImageBitmap()
    }
