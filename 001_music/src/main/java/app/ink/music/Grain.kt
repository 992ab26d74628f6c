/*
 * Makes two 256-pixel grain tiles once, on first use, and renders album art into 480-pixel one-bit
 * posters or bokeh images. Each render is cached under the caller's key in a size-bounded LRU that
 * kept reads from. Any failure while rendering yields null and caches nothing.
 */
package app.ink.music

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asSkiaBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.jetbrains.skia.ColorAlphaType
import org.jetbrains.skia.ColorType
import org.jetbrains.skia.Image
import org.jetbrains.skia.ImageInfo
import org.jetbrains.skia.Paint
import org.jetbrains.skia.Rect
import org.jetbrains.skia.SamplingMode
import org.jetbrains.skia.Surface

/** Grain texture tiles and cached print-style renders of album art. */
object Grain {
    /** Soft grain tile. */
    val tile: ImageBitmap by lazy {
        val size = 256
        val pixels = Prints.grainTile(size)
        // Writing the ints little-endian puts an ARGB int's bytes in memory as B, G, R, A, the
        // order BGRA_8888 expects; each row is size * 4 = 1024 bytes.
        val bytes = ByteBuffer.allocate(pixels.size * 4).order(ByteOrder.LITTLE_ENDIAN)
            .apply { asIntBuffer().put(pixels) }.array()
        val info = ImageInfo(size, size, ColorType.BGRA_8888, ColorAlphaType.UNPREMUL)
        Image.makeRaster(info, bytes, size * 4).toComposeImageBitmap()
    }

    /** Heavier grain tile. */
    val heavy: ImageBitmap by lazy {
        val size = 256
        // Same build as tile, differing only in the two arguments passed to grainTile.
        val pixels = Prints.grainTile(size, 11, 0.13f)
        val bytes = ByteBuffer.allocate(pixels.size * 4).order(ByteOrder.LITTLE_ENDIAN)
            .apply { asIntBuffer().put(pixels) }.array()
        val info = ImageInfo(size, size, ColorType.BGRA_8888, ColorAlphaType.UNPREMUL)
        Image.makeRaster(info, bytes, size * 4).toComposeImageBitmap()
    }

    // Bokeh art is dithered small; finished renders are cached by key, up to 24 MiB of pixels.
    private const val SMALL = 120
    private const val MONO = 480
    /**
     * Each entry costs width * height * 4 bytes; a 480 by 480 render takes 921,600, so about 27
     * fit before the least recent is dropped.
     */
    private val made = Lru<String, ImageBitmap>(24 * 1024 * 1024) { it.width * it.height * 4 }

    fun kept(key: String): ImageBitmap? = made[key]

    /** One-bit poster of the art, cropped square a little above centre. Null on failure. */
    fun mono(key: String, art: ImageBitmap, words: Boolean): ImageBitmap? = runCatching {
        val img = Image.makeFromBitmap(art.asSkiaBitmap())
        val side = minOf(img.width, img.height).toFloat()
        val dx = (img.width - side) / 2
        // For 600 by 800 art, side is 600, dx is 0 and dy is 100 minus 36, so 64; for 800 by 600
        // art, dx is 100 and dy clamps from minus 36 to 0.
        val dy = ((img.height - side) / 2 - side * 0.06f).coerceAtLeast(0f)
        val square = Surface.makeRaster(ImageInfo(MONO, MONO, ColorType.BGRA_8888, ColorAlphaType.OPAQUE))
        square.canvas.drawImageRect(img, Rect.makeXYWH(dx, dy, side, side),
            Rect.makeWH(MONO.toFloat(), MONO.toFloat()), SamplingMode.MITCHELL, Paint(), true)
        val out = Dither.image(Prints.mono(Dither.pixels(square.makeImageSnapshot(), MONO), MONO, words), MONO)
            .toComposeImageBitmap()
        made.put(key, out)
        out
    }.getOrNull()

    /** Bokeh render of the cover, made small and scaled up. Null on failure. */
    fun bokeh(key: String, art: ImageBitmap): ImageBitmap? = runCatching {
        val img = Image.makeFromBitmap(art.asSkiaBitmap())
        val small = Dither.image(Prints.bokeh(Dither.pixels(img, SMALL), SMALL), SMALL)
        val size = MONO
        val surface = Surface.makeRaster(ImageInfo(size, size, ColorType.BGRA_8888, ColorAlphaType.OPAQUE))
        // Scales the 120-pixel render up fourfold to 480 with Mitchell filtering; unlike mono, the
        // cover is not cropped square first.
        surface.canvas.drawImageRect(small, Rect.makeWH(SMALL.toFloat(), SMALL.toFloat()),
            Rect.makeWH(size.toFloat(), size.toFloat()), SamplingMode.MITCHELL, Paint(), true)
        val out = surface.makeImageSnapshot().toComposeImageBitmap()
        made.put(key, out)
        out
    }.getOrNull()
}
