/*
 * Applies image effects to square ARGB pixel arrays of side n. Each public method reads its input
 * and returns new arrays, and no mutable state is shared between calls. mono stretches luminance,
 * passes it through a logistic curve and tints the result toward PAPER. tiles averages 6px blocks
 * and clusters them to six colours with k-means, then emits frames of a diagonal reveal. bokeh
 * blurs with a disc in linear light. grainTile builds a standalone overlay.
 */
package app.ink.music

import kotlin.math.*
import kotlin.random.Random

/**
 * Pixel effects on square ARGB images:
 *   - percentile stretch
 *   - soft S-curve tone mapping toward a warm paper white
 *   - optional dimming so the lower part stays dark enough for text
 *   - tile reveal animation frames
 *   - bokeh disc blur
 *   - film grain overlay
 */
object Prints {

    /**
     * Only the three colour bytes are read; mono multiplies each one by the tone, and rgb supplies
     * the opaque alpha.
     */
    private val PAPER = 0xF1F0EC
    private const val BLACK = 0xFF000000.toInt()

    /**
     * Expects each channel in 0..255, because nothing is masked and a larger value would spill
     * into the neighbouring byte.
     */
    private fun rgb(r: Int, g: Int, b: Int): Int = (0xFF shl 24) or (r shl 16) or (g shl 8) or b

    /**
     * @param px ARGB_8888, square, side [n].
     * @param words true → scale the tones down so the 90th percentile of the lower 45% of rows is at most 0.45.
     */
    fun mono(px: IntArray, n: Int, words: Boolean): IntArray {
        // The integer weights sum to 1000, so luma stays in 0..255; pure white gives 255000/1000 =
        // 255.
        val lum = IntArray(px.size) { i ->
            val c = px[i]
            ((c shr 16 and 255) * 299 + (c shr 8 and 255) * 587 + (c and 255) * 114) / 1000
        }
        val s = lum.sortedArray()
        // These are the 2nd and 99th percentiles; with 10000 pixels they are s[200] and s[9900].
        val lo = s[(s.size * 0.02).toInt()]
        val hi = s[((s.size * 0.99).toInt()).coerceAtMost(s.size - 1)]
        // At least 1, so a flat image does not divide by zero.
        val span = maxOf(hi - lo, 1)

        // soft S-curve (logistic), normalised between f(0) and f(1)
        val k = 9.0
        // a and b are the logistic at t = 0 and t = 1, roughly 0.011 and 0.989 for k = 9, so the
        // rescaled curve maps 0 to 0 and 255 to 1.
        val a = 1.0 / (1.0 + exp(-k * (0.0 - 0.5))); val b = 1.0 / (1.0 + exp(-k * (1.0 - 0.5)))
        val curve = FloatArray(256) { v ->
            val t = v / 255.0
            ((1.0 / (1.0 + exp(-k * (t - 0.5))) - a) / (b - a)).toFloat().coerceIn(0f, 1f)
        }

        // Stretches lo to 0 and hi to 255 and clamps values outside that range; with lo = 20 and
        // hi = 220, a luma of 120 gives 127, which is about 0.5 on the curve.
        val out = FloatArray(px.size) { i ->
            curve[(((lum[i] - lo) * 255) / span).coerceIn(0, 255)]
        }
        if (words) {
            // dim the whole image when the lower part is too light behind text
            val tail = out.copyOfRange(n * (n * 55 / 100), out.size).sortedArray()
            val hiTail = tail[(tail.size * 9 / 10).coerceAtMost(tail.size - 1)]
            if (hiTail > 0.45f) {
                // One uniform factor keeps relative contrast; hiTail 0.9 halves every tone.
                val scale = 0.45f / hiTail
                for (i in out.indices) out[i] *= scale
            }
        }
        return IntArray(px.size) { i ->
            val v = out[i]
            // A tone of 1 gives PAPER's channels, and a tone of 0 gives black.
            rgb(((PAPER shr 16 and 255) * v).toInt(), ((PAPER shr 8 and 255) * v).toInt(), ((PAPER and 255) * v).toInt())
        }
    }

    // ── tile reveal frames ────────────────────────────────────────────────────

    private fun dist(a: Int, b: Int): Int {
        val dr = (a shr 16 and 255) - (b shr 16 and 255)
        val dg = (a shr 8 and 255) - (b shr 8 and 255)
        val db = (a and 255) - (b and 255)
        // A squared weighted distance is enough because it is only compared, never measured.
        return 2 * dr * dr + 4 * dg * dg + 3 * db * db
    }

    /**
     * minBy keeps the first palette entry on ties.
     */
    private fun nearest(c: Int, pal: IntArray): Int = pal.minBy { dist(c, it) }

    /** k-means palette of [k] colours, seeded from brightness-sorted samples, 8 iterations. */
    private fun palette(cs: IntArray, k: Int): IntArray {
        val sorted = cs.sortedBy { 3 * (it shr 16 and 255) + 6 * (it shr 8 and 255) + (it and 255) }
        // Seeds sit at the midpoints of k equal brightness bands; with 100 samples and k = 6 the
        // indices are 8, 25, 41, 58, 75 and 91.
        val c = IntArray(k) { sorted[(2 * it + 1) * sorted.size / (2 * k)] }
        repeat(8) {
            val acc = Array(k) { IntArray(4) }
            for (col in cs) {
                val i = (c.indices).minBy { dist(col, c[it]) }
                acc[i][0] += col shr 16 and 255; acc[i][1] += col shr 8 and 255
                acc[i][2] += col and 255; acc[i][3]++
            }
            // An empty cluster keeps its previous centre.
            for (i in 0 until k) if (acc[i][3] > 0) {
                c[i] = rgb(acc[i][0] / acc[i][3], acc[i][1] / acc[i][3], acc[i][2] / acc[i][3])
            }
        }
        return c
    }

    /**
     * [frames] frames of 6px tiles snapped to a six-colour palette, revealed diagonally
     * from the top-left corner; each tile keeps a one-pixel black gap.
     */
    fun tiles(px: IntArray, n: Int, frames: Int = 12): List<IntArray> {
        val g = 6
        // Ceiling division keeps the partial tiles at the edge; n = 100 gives 17 cells.
        val cells = (n + g - 1) / g
        val avgs = IntArray(cells * cells) { tile ->
            val (tx, ty) = tile % cells to tile / cells
            var r = 0; var gg = 0; var b = 0; var c = 0
            for (y in ty * g until minOf(n, ty * g + g))
                for (x in tx * g until minOf(n, tx * g + g)) {
                    val p = px[y * n + x]; r += p shr 16 and 255; gg += p shr 8 and 255; b += p and 255; c++
                }
            if (c == 0) BLACK else rgb(r / c, gg / c, b / c)
        }
        val six = palette(avgs, 6)
        val snapped = IntArray(avgs.size) { nearest(avgs[it], six) }
        // The largest tx+ty is 2*cells-2, so on the last frame rad equals radiusMax and every tile
        // shows.
        val radiusMax = 2 * cells - 1
        return (1..frames).map { f ->
            val rad = f.toFloat() / frames * radiusMax
            IntArray(n * n) { i ->
                val (x, y) = i % n to i / n
                val (tx, ty) = x / g to y / g
                // The last pixel row and column of each tile stay black.
                val border = x % g == g - 1 || y % g == g - 1
                if (border || tx + ty >= rad) BLACK else snapped[ty * cells + tx]
            }
        }
    }

    // ── bokeh ─────────────────────────────────────────────────────────────────

    private fun pow24(v: Float) = kotlin.math.exp(2.4f * ln(v.coerceAtLeast(1e-4f)))
    private fun pow15(v: Float) = v * kotlin.math.sqrt(v)

    /** Disc blur in linear light, with bright pixels weighted more heavily. */
    fun bokeh(px: IntArray, n: Int): IntArray {
        // The radius is 9% of the side, at least 2; n = 256 gives 23.
        val sigma = maxOf(2, (n * 0.09f).toInt())
        val disc = buildList {
            for (dy in -sigma..sigma) for (dx in -sigma..sigma)
                // The +sigma term rounds out the disc edge, and offsets are stored as flat dx, dy
                // pairs.
                if (dx * dx + dy * dy <= sigma * sigma + sigma) {
                    add(dx); add(dy)
                }
        }
        // linear-light channels + brightness weight
        val lin = Array(3) { ch -> FloatArray(n * n) { pow24(((px[it] shr (16 - 8 * ch)) and 255) / 255f) } }
        val w = FloatArray(n * n) { i ->
            val l = 0.30f * lin[0][i] + 0.59f * lin[1][i] + 0.11f * lin[2][i]
            // Weight stays 1 up to linear luminance 0.55; at 1.0 it reaches 1 + 18*0.45^1.5 ≈
            // 6.43.
            1f + 18f * pow15((l - 0.55f).coerceAtLeast(0f))
        }
        fun back(v: Float): Int = (255f * kotlin.math.exp(ln(v.coerceIn(1e-5f, 1f)) / 2.4f)).toInt().coerceIn(0, 255)
        return IntArray(n * n) { i ->
            val x = i % n; val y = i / n
            var r = 0f; var g = 0f; var b = 0f; var ws = 0f
            for (k in disc.indices step 2) {
                // Clamping repeats border pixels for samples that fall outside the image.
                val yy = (y + disc[k + 1]).coerceIn(0, n - 1)
                val xx = (x + disc[k]).coerceIn(0, n - 1)
                val ww = w[yy * n + xx]
                r += lin[0][yy * n + xx] * ww; g += lin[1][yy * n + xx] * ww
                b += lin[2][yy * n + xx] * ww; ws += ww
            }
            // Every weight is at least 1, so ws is never zero.
            rgb(back(r / ws), back(g / ws), back(b / ws))
        }
    }

    // ── film grain ────────────────────────────────────────────────────────────

    /**
     * Tileable ARGB grain overlay: Gaussian noise, white for positive and black for
     * negative samples, with alpha proportional to the magnitude.
     */
    fun grainTile(side: Int = 256, seed: Int = 7, strength: Float = 0.075f): IntArray {
        // A fixed seed yields the same tile on every call.
        val rnd = Random(seed)
        return IntArray(side * side) {
            val u = rnd.nextFloat().coerceAtLeast(1e-6f)
            val v = rnd.nextFloat()
            // Box–Muller transform; u is clamped above so ln(u) stays finite.
            val gauss = kotlin.math.sqrt(-2f * kotlin.math.ln(u)) * kotlin.math.cos(6.2831855f * v)
            // A sample of 1.0 at strength 0.075 gives alpha 19.
            val a = (kotlin.math.abs(gauss) * strength * 255).toInt().coerceIn(0, 255)
            val l = if (gauss > 0) 255 else 0
            (a shl 24) or (l shl 16) or (l shl 8) or l
        }
    }
}
