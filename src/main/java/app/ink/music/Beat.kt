/*
 * Estimates beat period, beat phase and bar positions from a mono sample buffer. `find` is the
 * entry point: it tries `modelBeat` first, falls back to `read`, and may cap or raise the score
 * returned by `read`. `read` downsamples the audio, builds band log-powers with `bands`/`fft`, and
 * turns them into an onset curve. It picks a lag by autocorrelation, tunes the period and phase
 * with `readComb`/`readPhase`, and places the downbeat with `novelty`/`bestOffset`. All times in
 * the result are milliseconds offset by `startMs`. `barsOf` re-measures bar loudness when the grid
 * is already known.
 */
package app.ink.music

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.ln
import kotlin.math.max
import kotlin.math.min
import kotlin.math.round
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt

// Tempo and downbeat from raw audio: spectral flux in log-spaced bands, autocorrelation for the
// beat period, a comb search for its phase, and bar loudness for the downbeat. The score says
// how far the winning lag stands above the rest, in standard deviations.
object Beat {
    // A score at or above this is trusted without a second read.
    const val SURE = 3.5
    private const val BANDS = 16
    private const val WINDOW = 512

    // Above this tempo, a beat half as fast is checked for.
    private const val HALVE_ABOVE_BPM = 152.0
    // Share of beats that must land on sound before the score is trusted.
    const val COVERED = 0.6
    // Below this score the two halves are not compared.
    const val AGREED = 2.5

    /**
     * Times are in milliseconds. `period` is the beat length, `first` is one beat time, `downbeat`
     * is a bar start, and `sure` is the z-score produced by `read`.
     */
    data class Found(val period: Double, val first: Double, val sure: Double, val downbeat: Double = first,
                     val bars: List<Bar> = emptyList(), val coverage: Double = 1.0) {
        /**
         * For example, a period of 500 ms gives 120 BPM.
         */
        val bpm get() = 60000 / period

        // The nearest bar-line to a moment.
        fun barNear(t: Double) = downbeat + round((t - downbeat) / (4 * period)).toLong() * 4 * period
    }

    // A bar's start and its loudness relative to the loudest bar.
    data class Bar(val at: Double, val loud: Float)

    /**
     * The order matters. A non-null model result returns at once; then the waveform read may be
     * capped, and only a middling score gets the split-half check.
     */
    fun find(mono: FloatArray, rate: Int, startMs: Long, model: Boolean = true): Found? {
        /**
         * True when the two tempos differ by at most 2%.
         */
        fun near(r: Found, x: Found) = abs(x.bpm / r.bpm - 1) <= 0.02

        if (model) modelBeat(mono, rate, startMs)?.let { return it }
        val r = read(mono, rate, startMs) ?: return null
        // The model is there but found no beat: the waveform's read stands, but not as sure.
        if (model && modelReady()) return r.copy(sure = minOf(r.sure, 2.4))
        // Too few beats land on sound.
        if (r.coverage < COVERED) return r.copy(sure = minOf(r.sure, 2.4))
        /**
         * Scores from SURE upward, and below AGREED, are returned unchanged, so only scores in
         * [2.5, 3.5) get a second reading.
         */
        if (r.sure >= SURE || r.sure < AGREED) return r
        // A middling score is raised when both halves read the same tempo.
        val half = mono.size / 2
        val a = read(mono.copyOfRange(0, half), rate, startMs) ?: return r
        /**
         * The second half's start is shifted by its sample offset, so at 44100 Hz a half of 441000
         * samples starts 10000 ms later.
         */
        val b = read(mono.copyOfRange(half, mono.size), rate, startMs + half * 1000L / rate) ?: return r
        /**
         * Agreement raises the score to exactly SURE; it is never lowered here.
         */
        return if (near(r, a) && near(r, b)) r.copy(sure = SURE) else r
    }

    private fun read(mono: FloatArray, rate: Int, startMs: Long): Found? {
        // Average down to about 11 kHz.
        val k = max(1, (rate / 11025.0).roundToInt())
        val n = mono.size / k
        val down = FloatArray(n) { i ->
            var s = 0f
            // Samples past n * k are dropped.
            for (j in i * k until i * k + k) s += mono[j]
            s / k
        }
        val data = down
        val sr = rate / k

        val bands = bands(data, sr)
        val frames = bands.firstOrNull()?.size ?: return null
        // Frames per second with a hop of sr / 100 samples. At sr = 11025 the hop is 110, giving
        // about 100.23 fps.
        val fps = sr.toDouble() / (sr / 100)
        // At least ten seconds of frames are needed.
        if (frames < 10 * fps) return null

        val flux = FloatArray(frames)
        for (t in 1 until frames) {
            var s = 0f
            // Only rises in band log-power count, summed over all bands.
            for (b in bands) { val d = b[t] - b[t - 1]; if (d > 0f) s += d }
            flux[t] = s
        }

        // Onset strength: flux minus its mean over about 0.2 s either side.
        val half = (0.2 * fps).toInt().coerceAtLeast(1)
        // Prefix sums make each local mean a single subtraction.
        val ps = DoubleArray(frames + 1)
        for (i in 0 until frames) ps[i + 1] = ps[i] + flux[i]
        val od = FloatArray(frames) { i ->
            val lo = max(0, i - half); val hi = min(frames, i + half + 1)
            // Negative values are clipped, so od is never below zero.
            max(0.0, flux[i] - (ps[hi] - ps[lo]) / (hi - lo)).toFloat()
        }

        // Loudest band per frame, used only to find the played span.
        val env = FloatArray(frames) { t ->
            var m = Float.NEGATIVE_INFINITY
            for (b in bands) m = max(m, b[t])
            m
        }
        // Only the span that is actually played: frames within 9.2 of the 95th-percentile level.
        val peak = env.sortedArray()[(env.size * 0.95).toInt().coerceAtMost(env.lastIndex)]
        // a is the first played frame and z is one past the last; with no played frame the read
        // fails.
        val a = env.indexOfFirst { it > peak - 9.2f }.takeIf { it >= 0 } ?: return null
        val z = env.indexOfLast { it > peak - 9.2f } + 1
        // At about 100 fps, minLag is 30 frames (200 BPM) and maxLag is 101 (just under 60 BPM).
        val minLag = (60 * fps / 200).toInt(); val maxLag = (60 * fps / 60).toInt() + 1
        // The span must exceed twice the longest lag used, 4 * maxLag, so every lag keeps overlap.
        if (z - a <= maxLag * 4 * 2) return null
        // The array is sized so readWeighted can index 4 * lag for every lag up to maxLag.
        val acf = DoubleArray(maxLag * 4 + 1)
        for (lag in minLag..maxLag * 4) {
            var s = 0.0
            for (t in a until z - lag) s += od[t].toDouble() * od[t + lag]
            // Dividing by the overlap length keeps long lags from scoring lower merely for having
            // fewer products.
            acf[lag] = s / (z - a - lag)
        }
        // Autocorrelation at a lag, its double and its quadruple, weighted by a prior around 120 BPM.
        fun readWeighted(lag: Int): Double {
            val bpm = 60 * fps / lag
            // A Gaussian in octaves with a spread of 0.9. It is 1 at 120 BPM and about 0.54 at 60
            // or 240 BPM.
            val prior = exp(-0.5 * sq(ln(bpm / 120.0) / ln(2.0) / 0.9))
            return (acf[lag] + 0.5 * acf[2 * lag] + 0.25 * acf[4 * lag]) * prior
        }

        val scores = (minLag..maxLag).map { readWeighted(it) }
        val bestIdx = scores.indices.maxByOrNull { scores[it] } ?: return null
        val lagBeat = minLag + bestIdx
        val mean = scores.average()
        // Population spread of the scores; a flat set of scores makes the read fail.
        val sd = sqrt(scores.sumOf { sq(it - mean) } / scores.size).takeIf { it > 1e-12 } ?: return null
        val sure = (scores[bestIdx] - mean) / sd

        // Refine the peak with a parabola through its neighbours.
        var plag = lagBeat.toDouble()
        // Both neighbours must lie inside the scored range, so lagBeat + 1 ≤ maxLag.
        if (minLag + 1 <= lagBeat && lagBeat < maxLag) {
            val a0 = acf[lagBeat - 1]; val a1 = acf[lagBeat]; val a2 = acf[lagBeat + 1]
            val den = a0 - 2 * a1 + a2
            // Vertex of the parabola through the three raw acf values. It is used only when the
            // peak is concave (den < 0) and kept within half a frame.
            val off = if (den < 0) (0.5 * (a0 - a2) / den).coerceIn(-0.5, 0.5) else 0.0
            plag = lagBeat + off
        }

        // A fast tempo may be a slower one counted twice: keep the doubled lag when its beats
        // clearly outweigh the off-beats between them.
        if (60 * fps / plag > HALVE_ABOVE_BPM && 60 * fps / (2 * plag) >= 70) {
            val f2 = readPhase(od, a, z, 2 * plag)
            val ce = readComb(od, f2, z, 2 * plag)
            // Same grid shifted by one original beat, i.e. the off-beats of the doubled period.
            val co = readComb(od, f2 + plag, z, 2 * plag)
            if (ce > 1.25 * co) plag *= 2
        }

        // Fine search of the period within 1.5% either way, over every whole-frame phase.
        val lag80 = plag
        var improved = plag; var best = -1.0
        // Probes step by 0.05% of the period from 98.5% to 101.5%, about 61 candidates, each tried
        // at phases 0, 1, 2 and so on below the probe.
        var probe = lag80 * 0.985
        while (probe <= lag80 * 1.015) {
            var ph = 0.0
            while (ph < probe) {
                val s = readComb(od, a.toDouble() + ph, z, probe)
                if (s > best) { best = s; improved = probe }
                ph += 1.0
            }
            probe += lag80 * 0.0005
        }
        plag = improved

        // About 9.98 ms at 100.23 fps.
        val spf = 1000.0 / fps            // ms per onset frame
        // Equals (WINDOW / 2) * 1000 / sr, about 23.2 ms at 11025 Hz; it moves frame times to
        // window centres.
        val offset = 256000.0 / sr        // half a window, in ms
        // An absolute frame index, already including a.
        val beat = readPhase(od, a, z, plag)

        // Mean pulse on the beats.
        var behind = 0.0; var behn = 0
        var t = beat; while (t < z - 1) { behind += at(od, t); behn++; t += plag }
        val pulse = if (behn > 0) behind / behn else 0.0

        // Share of beats with some pulse at or next to them.
        fun coverage(p: Double): Double {
            var hits = 0; var n = 0
            var t = beat; while (t < z - 1) {
                // Clamped so c - 1 and c + 1 stay inside od.
                val c = t.roundToInt().coerceIn(1, frames - 2)
                // A beat counts if it or a neighbour reaches 30% of the mean pulse.
                n++; if (maxOf(od[c], od[c - 1], od[c + 1]) >= 0.30 * pulse) hits++
                t += p
            }
            // Zero when there are no beats or no pulse.
            return if (n > 0 && pulse > 0.0) hits.toDouble() / n else 0.0
        }
        val coverage = coverage(plag)

        // Downbeat: of every four beats, the one where loudness changes most.
        val perBeat = plag * hop(sr)
        val beat0 = beat * hop(sr)
        val beats = ((n - beat0) / perBeat).toInt()
        val beatRms = DoubleArray(max(0, beats)) { i ->
            readRms(n, data, beat0 + i * perBeat, beat0 + (i + 1) * perBeat)
        }
        // Twelve beats leave room for the four-beat windows in novelty. bar0 is 0 to 3, the beat
        // within each bar where loudness changes most.
        val bar0 = if (beats >= 12) bestOffset(novelty(beatRms, 4), 4) else 0
        val downS = beat0 + bar0 * perBeat
        val barS = 4 * perBeat
        val barCount = ((n - downS) / barS).toInt()
        val sums = DoubleArray(max(0, barCount)) { i ->
            readRms(n, data, downS + i * barS, downS + (i + 1) * barS)
        }

        // The loudest bar becomes 1; if every bar is silent the divisor is 1 and all loudness is
        // 0.
        val magnitude = sums.maxOrNull()?.takeIf { it > 0.0 } ?: 1.0
        val toMs = 1000.0 / sr
        val bars = sums.indices.map { i -> Bar(startMs + (downS + i * barS) * toMs + offset, (sums[i] / magnitude).toFloat()) }
        // Every time is converted to ms, offset by startMs, and moved by half a window.
        return Found(plag * spf, startMs + beat * spf + offset, sure, startMs + downS * toMs + offset, bars, coverage)
    }

    // Samples per onset frame.
    private fun hop(sr: Int) = (sr / 100).toDouble()

    // Bar loudness along a known grid.
    fun barsOf(mono: FloatArray, rate: Int, startMs: Long, downbeat: Double, period: Double): List<Bar> {
        // downbeat, period and startMs are all in ms.
        val bar = 4 * period
        // Pull the phase back to the track's start, so the first bar is not lost.
        var t = downbeat; while (t - bar >= startMs) t -= bar
        // For example, with startMs 0, downbeat 4500 and bar 2000, t steps back to 500.
        while (t < startMs) t += bar
        val raw = ArrayList<Pair<Double, Double>>()
        while (true) {
            val from = ((t - startMs) * rate / 1000).toInt()
            val to = ((t + bar - startMs) * rate / 1000).toInt()
            // Stops at the first bar that runs past the buffer, so a partial last bar is not
            // reported.
            if (to > mono.size || to <= from) break
            var s = 0.0
            for (i in from until to) s += mono[i].toDouble() * mono[i]
            raw.add(t to Math.sqrt(s / (to - from)))
            t += bar
        }
        // Normalized to the loudest bar; all-silent input leaves every loudness at 0.
        val max = raw.maxOfOrNull { it.second }?.takeIf { it > 0.0 } ?: 1.0
        return raw.map { Bar(it.first, (it.second / max).toFloat()) }
    }

    // How much the mean of the w values from each point differs from the mean of the w before it.
    private fun novelty(x: DoubleArray, w: Int): DoubleArray {
        val out = DoubleArray(x.size)
        for (i in x.indices) {
            // Points without w values on both sides stay 0.
            if (i < w || i + w > x.size) continue
            var hi = 0.0; for (j in i until i + w) hi += x[j]
            var lo = 0.0; for (j in i - w until i) lo += x[j]
            // For x = [1,1,1,1,3,3,3,3] and w = 4, i = 4 gives |12 − 4| / 4 = 2.
            out[i] = abs(hi - lo) / w
        }
        return out
    }

    // The phase, out of `period`, whose local peaks add up to the most squared score.
    private fun bestOffset(scores: DoubleArray, period: Int): Int {
        val tab = DoubleArray(period)
        for (i in scores.indices) {
            val l = if (i > 0) scores[i - 1] else 0.0
            val r = if (i + 1 < scores.size) scores[i + 1] else 0.0
            // A local peak must be strictly above its left neighbour and at least its right. Its
            // squared score goes to bucket i mod period.
            if (scores[i] > l && scores[i] >= r) tab[i % period] += scores[i] * scores[i]
        }
        // On ties the lowest phase wins.
        return tab.indices.maxByOrNull { tab[it] } ?: 0
    }

    // Log-spaced bands (80 Hz..5 kHz) of log power.
    private fun bands(pcm: FloatArray, sr: Int): Array<FloatArray> {
        val hop = sr / 100
        // Frames are whole windows stepped by hop; input shorter than a window gives zero frames.
        val frames = max(0, (pcm.size - WINDOW) / hop)
        val edges = IntArray(BANDS + 1) { b ->
            (80.0 * Math.pow(62.5, b.toDouble() / BANDS) * WINDOW / sr).toInt().coerceIn(1, WINDOW / 2)
        }
        // Hann window.
        val win = FloatArray(WINDOW) { i -> (0.5 - 0.5 * cos(2.0 * PI * i / (WINDOW - 1))).toFloat() }
        val out = Array(BANDS) { FloatArray(frames) }
        val re = FloatArray(WINDOW); val im = FloatArray(WINDOW)
        for (t in 0 until frames) {
            val off = t * hop
            for (i in 0 until WINDOW) { re[i] = pcm[off + i] * win[i]; im[i] = 0f }
            fft(re, im)
            for (b in 0 until BANDS) {
                var p = 0f
                // Each band takes at least one bin, even where low edges coincide.
                for (i in edges[b] until max(edges[b] + 1, edges[b + 1])) p += re[i] * re[i] + im[i] * im[i]
                // The 1e-6 keeps the log finite on silence.
                out[b][t] = ln(p + 1e-6f)
            }
        }
        return out
    }

    // In-place radix-2 FFT.
    internal fun fft(re: FloatArray, im: FloatArray) {
        // The length must be a power of two; here it is always WINDOW.
        val n = re.size
        var j = 0
        // Bit-reversal reordering, so the butterflies can work in place.
        for (i in 1 until n) {
            var bit = n shr 1
            while (j and bit != 0) { j = j xor bit; bit = bit shr 1 }
            j = j xor bit
            if (i < j) { var s = re[i]; re[i] = re[j]; re[j] = s; s = im[i]; im[i] = im[j]; im[j] = s }
        }
        var len = 2
        while (len <= n) {
            // A negative angle gives the forward transform; the output is not scaled.
            val a = -2.0 * PI / len
            val wr = cos(a).toFloat(); val wi = sin(a).toFloat()
            var i = 0
            while (i < n) {
                var cr = 1f; var ci = 0f
                for (k in 0 until len / 2) {
                    val ur = re[i + k + len / 2] * cr - im[i + k + len / 2] * ci
                    val ui = re[i + k + len / 2] * ci + im[i + k + len / 2] * cr
                    re[i + k + len / 2] = re[i + k] - ur; im[i + k + len / 2] = im[i + k] - ui
                    re[i + k] += ur; im[i + k] += ui
                    // Steps the twiddle by complex multiplication instead of calling cos and sin
                    // for each k.
                    val nr = cr * wr - ci * wi; ci = cr * wi + ci * wr; cr = nr
                }
                i += len
            }
            len = len shl 1
        }
    }

    private fun sq(x: Double) = x * x

    // Linear interpolation between frames; 0 outside.
    private fun at(x: FloatArray, t: Double): Double {
        // Both i and i + 1 must be inside the array.
        val i = kotlin.math.floor(t).toInt(); if (i < 0 || i + 1 >= x.size) return 0.0
        val f = t - i; return x[i] * (1 - f) + x[i + 1] * f
    }

    // Total pulse along one candidate grid: how well the onset curve lines up with that period.
    private fun readComb(od: FloatArray, start: Double, end: Int, period: Double): Double {
        var s = 0.0; var t = start
        // Samples od at start, start + period and so on, while t < end − 1.
        while (t < end - 1) { s += at(od, t); t += period }
        return s
    }

    // The phase, in half-frame steps, whose grid collects the most pulse.
    private fun readPhase(od: FloatArray, a: Int, b: Int, period: Double): Double {
        var bestS = -1.0; var bestPh = 0.0
        var ph = 0.0
        // Phases run 0, 0.5, 1, and so on below the period; the result is an absolute frame, a
        // plus the best phase.
        while (ph < period) { val s = readComb(od, a + ph, b, period); if (s > bestS) { bestS = s; bestPh = ph }; ph += 0.5 }
        return a + bestPh
    }

    private fun readRms(n: Int, x: FloatArray, fromS: Double, toS: Double): Double {
        // Sample bounds are clamped to [0, n]; an empty range gives 0.
        val a = fromS.toInt().coerceIn(0, n); val b = toS.toInt().coerceIn(0, n)
        if (b <= a) return 0.0
        var s = 0.0; for (i in a until b) s += (x[i] * x[i]).toDouble()
        return sqrt(s / (b - a))
    }
}
