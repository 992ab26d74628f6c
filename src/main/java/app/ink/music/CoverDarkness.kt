package app.ink.music

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asSkiaBitmap
import org.jetbrains.skia.Image

/** Is this cover dark? */
suspend fun isDarkCover(c: Cover): Boolean = lightness(c.image) < 0.22f

// The mean luminance of the image, 0 for black to 1 for white, read from a 16 × 16 copy.
private fun lightness(image: ImageBitmap): Float {
    val px = Dither.pixels(Image.makeFromBitmap(image.asSkiaBitmap()), 16)
    return px.map { p ->
        (0.2126f * (p shr 16 and 0xff) + 0.7152f * (p shr 8 and 0xff) + 0.0722f * (p and 0xff)) / 255f
    }.average().toFloat()
}
