/*
 * Estimates a track's musical key from mono audio and compares keys on the Camelot wheel. find
 * averages blocks of samples down to about 11 kHz and slides a Hann-windowed frame across the
 * result. Beat.fft transforms each frame in place, and the magnitudes between about 130 Hz and 2
 * kHz are folded into twelve pitch classes and summed. The total is correlated with all 24 rotated
 * profiles, and the winner's lead over the best distant key becomes a 0–1 confidence. Found
 * carries the result, and fit and clash rely on both keys reaching SURE before comparing their
 * wheel distance.
 */
package app.ink.music

import kotlin.math.PI
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.log2
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sqrt
import kotlin.ranges.coerceIn

/**
 * Key detection: the Krumhansl–Schmuckler key-finding algorithm.
 *
 * We fold an STFT's energy into twelve pitch classes (A = 440 Hz the whole way), then correlate
 * that averaged chroma profile against the twenty-four Krumhansl–Kessler key profiles. The
 * best-correlating key is the song's key; the *gap* between it and the next clearly different key
 * is the confidence.
 */
object Key {

    /**
     * pc follows MIDI note numbering mod 12, so 0 is C and 9 is A; sure always lies in 0..1.
     */
    data class Found(val pc: Int, val minor: Boolean, val sure: Float) {
        /** Camelot code: wheel number (pitch class × 7 mod 12, plus 4 for minor or 7 for major, mod 12, plus 1) and A/B. */
        val camelot: String get() = "${number(pc, minor)}${if (minor) "A" else "B"}"
    }

    /**
     * Indexed by semitones above the tonic, so index 0 is the weight of the tonic itself.
     */
    private val MAJOR = doubleArrayOf(6.35, 2.23, 3.48, 2.33, 4.38, 4.09, 2.52, 5.19, 2.39, 3.66, 2.29, 2.88)
    private val MINOR = doubleArrayOf(6.33, 2.68, 3.52, 5.38, 2.60, 3.53, 2.54, 4.75, 3.98, 2.69, 3.34, 3.17)

    /**
     * HOP is half of N, so frames overlap by 50%; at 11025 Hz a frame spans about 0.37 s.
     */
    private const val N = 4096
    private const val HOP = 2048

    /** Below this confidence a key isn't trusted by [fit] and [clash]. */
    const val SURE = 0.50f

    /**
     * Estimate the key from [mono] sampled at [rate]. Returns null when there isn't enough audio
     * or no usable spectrum to estimate from; otherwise returns the best key, and the caller
     * decides what an unreliable key is worth using [Found.sure].
     */
    fun find(mono: FloatArray, rate: Int): Found? {
        // Key lives in the spectrum's low end; downsampling to ~11kHz keeps it and cuts the FFT work.
        val k = max(1, (rate / 11_025.0).roundToInt())
        // For example, 44100 Hz gives k = 4 and sr = 11025, while 48000 Hz also gives k = 4 and sr
        // = 12000.
        val sr = rate.toDouble() / k
        // Each output sample is the mean of k consecutive inputs; leftover samples past size / k *
        // k are dropped.
        val x = FloatArray(mono.size / k) { i -> var s = 0f; for (j in i * k until i * k + k) s += mono[j]; s / k }
        if (x.size < N * 4) return null // under ~1.5 s: not enough to find a key in

        val binHz = sr / N
        // At sr = 11025, binHz ≈ 2.69, so kLo = ceil(48.3) = 49 and kHi = 743.
        val kLo = ceil(130 / binHz).toInt()           // skip bins below ~C3
        val kHi = min(N / 2 - 1, floor(2_000 / binHz).toInt())  // and harmony lives below 2kHz
        // Bin 163 is about 438.7 Hz, which gives 12·log2(0.997) + 69 ≈ 68.95; that rounds to 69,
        // and 69 mod 12 = 9 (A).
        val pcOf = IntArray(N / 2) { i ->
            // Bins outside kLo..kHi get no pitch class.
            if (i < kLo || i > kHi) -1 else (12 * log2(i * binHz / 440.0) + 69).roundToInt().mod(12)
        }

        val win = FloatArray(N) { (0.5 - 0.5 * cos(2 * PI * it / N)).toFloat() }
        val re = FloatArray(N); val im = FloatArray(N)
        val sum = DoubleArray(12); val peak = DoubleArray(12)
        var off = 0
        // Only frames lying wholly inside x are used, so a tail shorter than N is ignored; 16384
        // samples give 7 frames.
        while (off + N <= x.size) {
            for (i in 0 until N) { re[i] = x[off + i] * win[i]; im[i] = 0f }
            Beat.fft(re, im)
            peak.fill(0.0)
            for (b in kLo..kHi) peak[pcOf[b]] += sqrt((re[b] * re[b] + im[b] * im[b]).toDouble())
            // Frames whose peak is at or below 1e-9 are treated as silence and add nothing.
            val m = peak.max()
            // Level-invariant: each frame enters normalized to its peak, so loud frames don't
            // dominate the sum.
            if (m > 1e-9) { for (i in 0 until 12) sum[i] += peak[i] / m }
            off += HOP
        }
        // Reached only when every frame was silent.
        if (sum.sum() <= 0.0) return null

        // Krumhansl-Schmuckler: correlate the averaged chroma against every rotation of both
        // profiles; the best rotation is the key. A specialized Pearson's r over cyclically
        // shifted profiles, computed on the fly rather than materializing the 24 shifted vectors.
        fun pearson(x: DoubleArray, y: (Int) -> Double): Double {
            val ys = DoubleArray(12) { y(it) }
            val mx = x.average(); val my = ys.average()
            var sxy = 0.0; var sxx = 0.0; var syy = 0.0
            for (i in 0 until 12) {
                sxy += (x[i] - mx) * (ys[i] - my)
                sxx += (x[i] - mx) * (x[i] - mx)
                syy += (ys[i] - my) * (ys[i] - my)
            }
            // A perfectly flat chroma makes sxx zero, which scores every key as 0.
            return if (sxx <= 0.0 || syy <= 0.0) 0.0 else sxy / sqrt(sxx * syy)
        }

        data class C(val pc: Int, val minor: Boolean, val r: Double)
        val all = ArrayList<C>(24)
        for (pc in 0 until 12) {
            /**
             * Rotating by pc gives pitch class pc the tonic weight at index 0.
             */
            all += C(pc, false, pearson(sum) { i -> MAJOR[(i - pc).mod(12)] })
            all += C(pc, true, pearson(sum) { i -> MINOR[(i - pc).mod(12)] })
        }
        all.sortByDescending { it.r }
        val top = all[0]
        // Confidence: how clearly this key beats a *different* one. Keys within one wheel step
        // correlate highly anyway; keys two or more steps away are the honestly separated ones.
        val rival = all.filter { distance(it.pc, it.minor, top.pc, top.minor) > 1 }.maxOfOrNull { it.r } ?: return null
        // For example, top.r = 0.80 and rival = 0.74 give a gap factor of 0.5 and a level factor
        // of 1.25, clamped to 1, so sure = 0.5, exactly SURE.
        val sure = ((top.r - rival) / 0.12).coerceIn(0.0, 1.0) * ((top.r - 0.30) / 0.40).coerceIn(0.0, 1.0)
        return Found(top.pc, top.minor, sure.toFloat())
    }

    /**
     * A minor (pc 9) gives 63 mod 12 = 3, then 3 + 4 = 7, then 8, so 8A; C major gives 0 + 7 + 1 =
     * 8, so 8B.
     */
    private fun number(pc: Int, minor: Boolean): Int = (7 * pc).mod(12).let { (if (minor) it + 4 else it + 7).mod(12) } + 1

    /** Harmonic distance between two keys, in Camelot wheel steps. */
    fun distance(a: Found, b: Found): Int = distance(a.pc, a.minor, b.pc, b.minor)

    /** Both keys confident and at most one wheel step apart: harmonically compatible. */
    fun fit(a: Found?, b: Found?): Boolean =
        a != null && b != null && a.sure >= SURE && b.sure >= SURE && distance(a, b) <= 1

    /** Confident keys two-plus wheel steps apart: a tight transition over these clashes. */
    fun clash(a: Found?, b: Found?): Boolean =
        a != null && b != null && a.sure >= SURE && b.sure >= SURE && distance(a, b) >= 2

    private fun distance(pcA: Int, minorA: Boolean, pcB: Int, minorB: Boolean): Int {
        val a = number(pcA, minorA); val b = number(pcB, minorB)
        // The wheel wraps, so the number gap is at most 6; switching mode adds 1, so 8B to 8A is 1
        // and 8B to 9A is 2.
        val dNum = (a - b).mod(12).let { min(it, 12 - it) }
        return dNum + if (minorA == minorB) 0 else 1
    }
}
