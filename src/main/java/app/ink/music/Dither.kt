/*
 * Turns cover art into a short run of square stills, each pixel either black or the accent colour,
 * and caches them under a key. develop() stretches the art to a dots × dots grid through a Skia
 * surface. Non-dither styles go to Prints.tiles. The dither style blurs a half-size copy, scales
 * it back up and thresholds its luminance against a 4×4 ordered matrix, with a gain that rises per
 * frame so the image builds in. cell() gives the screen px per dot that Dots uses to blow each
 * frame up.
 */
package app.ink.music

import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asSkiaBitmap
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.ceil
import kotlin.math.roundToInt
import org.jetbrains.skia.Bitmap
import org.jetbrains.skia.ColorAlphaType
import org.jetbrains.skia.ColorType
import org.jetbrains.skia.Image
import org.jetbrains.skia.ImageInfo
import org.jetbrains.skia.Paint
import org.jetbrains.skia.Rect
import org.jetbrains.skia.SamplingMode
import org.jetbrains.skia.Surface

/**
 * One black-and-white "print" per track, made with Skia. develop() takes the chosen
 * print style and shades with the accent. Dots is just the canvas that scales the
 * print onto the screen.
 */
object Dither {

    /**
     * Thresholds 0..15, looked up by (y and 3) * 4 + (x and 3), so the pattern repeats every 4
     * dots.
     */
    private val BAYER = intArrayOf(0, 8, 2, 10, 12, 4, 14, 6, 3, 11, 1, 9, 15, 7, 13, 5)

    // Cache of developed prints, weighed by their pixel bytes.
    private val made = Lru<String, List<ImageBitmap>>(32 shl 20) { f -> f.sumOf { it.width * it.height * 4 } }

    /** A print already developed under this key, if it is still cached. */
    fun kept(key: String): List<ImageBitmap>? = made.get(key)

    /** Keep a developed print so moving back to it is just a draw. */
    fun keep(key: String, frames: List<ImageBitmap>) {
        // Each frame weighs width * height * 4 bytes, so 12 frames of 100 dots count 480,000
        // against the 32 shl 20 budget.
        made.put(key, frames)
    }

    // Dot-scale levers (Size slider). DOT is the per-dot screen px before the Size scale.
    const val DOT = 2.5f

    /** Screen px per dot and the number of dots needed to cover shown px. */
    fun cells(shown: Float, density: Float): Pair<Int, Int> {
        val cell = cell(density)
        // A 600 px area at cell 5 needs ceil(120.0) = 120 dots, and the result is clamped to
        // 24..400.
        return cell to ceil(shown / cell).toInt().coerceIn(24, 400)
    }

    /** Real screen px per grid dot at the Size slider — the one mapping everything shares. */
    fun cell(density: Float, k: Float = 1f) = (DOT * k * density / Size.of(Size.chosen.value)).roundToInt().coerceAtLeast(2)

    /** frames stills of the art in the chosen print style, or null if developing fails. */
    fun develop(art: ImageBitmap, accent: Color, dots: Int, frames: Int = 12, print: Print = Print.DITHER): List<ImageBitmap>? = runCatching {
        val img = Image.makeFromBitmap(art.asSkiaBitmapCopy())
        // runCatching is inline, so this return leaves develop directly with the other style's
        // frames.
        if (print != Print.DITHER) return Prints.tiles(pixels(img, dots), dots, frames).map { image(it, dots).toComposeImageBitmap() }
        // For 200 dots this samples at 100. For 24 dots, 12 is raised to 16.
        val down = (dots / 2).coerceAtLeast(16)      // sample small,
        val small = pixels(img, down)                // blur twice,
        // A radius-1 pass along rows, then along columns, gives a 3×3 box blur.
        blur(small, down, 1, rows = true); blur(small, down, 1, rows = false)
        val blurred = pixels(image(small, down), dots) // bilinear up,
        val lum = FloatArray(dots * dots) { val c = blurred[it]; (0.30f * ((c shr 16) and 0xff) + 0.59f * ((c shr 8) and 0xff) + 0.11f * (c and 0xff)) / 255f }
        // Stretches luminance to fill 0..1, and the 0.01 floor avoids dividing by zero on flat
        // art.
        val lo = lum.min(); val span = (lum.max() - lo).coerceAtLeast(0.01f)
        val on = -0x1000000 or (accent.toArgb() and 0xffffff)  // opaque accent
        (1..frames).map { f ->
            val gain = f / frames.toFloat()
            val out = IntArray(dots * dots)
            for (y in 0 until dots) for (x in 0 until dots) {
                // Matrix value 0 gives a threshold of 0.03125, and 15 gives 0.96875.
                val t = (BAYER[(y and 3) * 4 + (x and 3)] + 0.5f) / 16f
                val p = ((lum[y * dots + x] - lo) / span) * gain
                // At p = 0.5, cells with values 0..7 light up (0.46875 < 0.5) and 8 and above stay
                // black, so half the cells are on.
                out[y * dots + x] = if (p > t) on else -0x1000000
            }
            image(out, dots).toComposeImageBitmap()
        }
    }.getOrNull()

    private fun ImageBitmap.asSkiaBitmapCopy(): Bitmap = asSkiaBitmap()

    /** packed 0xFFRRGGBB pixels of the image stretched to n x n. */
    internal fun pixels(img: Image, n: Int): IntArray {
        val s = Surface.makeRaster(ImageInfo(n, n, ColorType.BGRA_8888, ColorAlphaType.OPAQUE))
        // LINEAR sampling with the full source rect stretches the whole image to n × n, ignoring
        // aspect ratio.
        s.canvas.drawImageRect(img, Rect.makeWH(img.width.toFloat(), img.height.toFloat()), Rect.makeWH(n.toFloat(), n.toFloat()), SamplingMode.LINEAR, Paint(), true)
        val b = Bitmap().apply { allocPixels(ImageInfo(n, n, ColorType.BGRA_8888, ColorAlphaType.OPAQUE)) }
        s.readPixels(b, 0, 0)
        // If the read yields no bytes, the result is a zero-filled array.
        val bytes = b.readPixels() ?: return IntArray(n * n)
        val out = IntArray(n * n)
        // BGRA bytes read as little-endian ints come out as 0xAARRGGBB.
        ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asIntBuffer().get(out)
        return out
    }

    /** packed pixels back into an n x n Image. */
    internal fun image(px: IntArray, n: Int): Image {
        val bytes = ByteBuffer.allocate(px.size * 4).order(ByteOrder.LITTLE_ENDIAN).apply { asIntBuffer().put(px) }.array()
        val info = ImageInfo(n, n, ColorType.BGRA_8888, ColorAlphaType.OPAQUE)
        // Row stride is n * 4 bytes, which matches the packing in pixels.
        return Image.makeRaster(info, bytes, n * 4)
    }

    /** One separable box-blur pass in place, edges clamped. */
    private fun blur(px: IntArray, n: Int, r: Int, rows: Boolean) {
        // A per-line scratch buffer keeps a pass from reading values it has already written.
        val out = IntArray(n)
        for (line in 0 until n) {
            for (i in 0 until n) {
                var rs = 0; var gs = 0; var bs = 0
                for (k in -r..r) {
                    // Edge indexes are clamped, so at i = 0 the k = -1 sample reuses pixel 0.
                    val c = px[if (rows) line * n + (i + k).coerceIn(0, n - 1) else (i + k).coerceIn(0, n - 1) * n + line]
                    rs += (c shr 16) and 0xff; gs += (c shr 8) and 0xff; bs += c and 0xff
                }
                val d = 2 * r + 1
                // Integer division truncates each channel mean.
                out[i] = -0x1000000 or ((rs / d) shl 16) or ((gs / d) shl 8) or (bs / d)
            }
            for (i in 0 until n) px[if (rows) line * n + i else i * n + line] = out[i]
        }
    }
}

/** Scale the print onto the canvas, centred, as crisp square dots. */
@Composable
fun Dots(frame: ImageBitmap, cell: Int, modifier: Modifier) = Canvas(modifier.clipToBounds()) {
    val w = frame.width * cell
    val h = frame.height * cell
    // This offset is negative when the print is larger than the canvas, and clipToBounds trims the
    // overflow.
    val x = ((size.width - w) / 2).roundToInt()
    val y = ((size.height - h) / 2).roundToInt()
    // FilterQuality.None keeps each source pixel a hard-edged cell-sized square.
    drawImage(frame, srcOffset = IntOffset.Zero, srcSize = IntSize(frame.width, frame.height), dstOffset = IntOffset(x, y), dstSize = IntSize(w, h), filterQuality = FilterQuality.None)
}
