/*
 * Makes a tinted negative: the luminance of each pixel is inverted and stretched using percentiles
 * of the whole image. It is then curved and used to scale the tint, and every output pixel is
 * fully opaque.
 */
package app.ink.music

import kotlin.math.pow

/** X-ray style tinting of pixel data. */
object Xray {

    /** Inverted luminance, stretched between the 2nd and 98th percentile, gamma 1.6, scaled onto [tint]. */
    fun of(px: IntArray, tint: Int): IntArray {
        val n = px.size
        // An empty input is returned as the same array.
        if (n == 0) return px
        val lum = FloatArray(n) { i ->
            val p = px[i]
            // Alpha is ignored, and the result lies in 0..255, with dark pixels becoming high.
            255f - (0.30f * (p shr 16 and 0xFF) + 0.59f * (p shr 8 and 0xFF) + 0.11f * (p and 0xFF))
        }
        val sorted = lum.copyOf().also(FloatArray::sort)
        // For n = 1000, lo is sorted[20] and hi is sorted[980]; for n = 1, both are index 0.
        val lo = sorted[(n * 0.02f).toInt()]
        val hi = sorted[((n * 0.98f).toInt()).coerceAtMost(n - 1)]
        // The floor of 1 avoids division by zero on a flat image.
        val range = (hi - lo).coerceAtLeast(1f)
        // A gamma above 1 darkens midtones, so 0.5 becomes about 0.33.
        val a = 1.6f
        val tr = tint shr 16 and 0xFF; val tg = tint shr 8 and 0xFF; val tb = tint and 0xFF
        return IntArray(n) { i ->
            val t = (((lum[i] - lo) / range).coerceIn(0f, 1f)).toDouble().pow(a.toDouble()).toFloat()
            (0xFF shl 24) or
                ((tr * t).toInt() shl 16) or ((tg * t).toInt() shl 8) or (tb * t).toInt()
        }
    }
}
