/*
 * Detects beats and downbeats in mono audio with a transformer network whose half-precision
 * weights are loaded lazily from a bundled resource. Audio is resampled to 22050 Hz and turned
 * into a log mel spectrogram at 50 frames per second. Long inputs are cut into overlapping
 * windows, and each window passes through a convolutional front end and transformer layers that
 * produce per-frame beat and downbeat logits. Logit peaks become beat times, grid fits a constant
 * period and phase to them, and find converts the result to milliseconds for Beat.Found.
 * Transposed matrices are cached in turned and their originals removed from weights, so the weight
 * map shrinks as forward runs.
 */
package app.ink.music

import java.io.DataInputStream
import java.util.concurrent.Callable
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.ln
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * All state is process-wide: one weight map, one transposed-weight cache and one worker pool serve
 * every caller.
 */
object BeatNet {

    /**
     * Working sample rate; every input is resampled to it before analysis.
     */
    const val RATE = 22050
    /**
     * Spectrogram frames per second; peaks divides frame indices by it to get seconds.
     */
    const val FPS = 50

    private const val NFFT = 1024
    /**
     * 441 samples between frame centres at 22050 Hz.
     */
    private const val HOP = RATE / FPS
    private const val MELS = 128
    /**
     * Frames per network window, 30 s at 50 frames per second; logits splits longer spectrograms
     * into windows of this size.
     */
    const val CHUNK = 1500

    /**
     * Frames dropped from each side of a window's output, so every kept frame had at least this
     * much context inside its window.
     */
    private const val BORDER = 6

    /**
     * Weights of one attention sublayer; qkv, gates and out are stored transposed to [in][out] so
     * linear can read them row by row.
     */
    private class AttnW(
        val gamma: FloatArray,
        val qkv: FloatArray,
        val gates: FloatArray,
        val gb: FloatArray,
        val out: FloatArray,
        val freqs: FloatArray,
    )

    /**
     * Weights of one feed-forward sublayer: RMS gain, expansion to 4C with bias, and projection
     * back to C with bias.
     */
    private class FfW(
        val gamma: FloatArray,
        val w1: FloatArray,
        val b1: FloatArray,
        val w2: FloatArray,
        val b2: FloatArray,
    )

    /**
     * Any failure while loading, including a missing resource or a bad header, leaves this null,
     * so ready is false and logits returns null.
     */
    private val weights: MutableMap<String, FloatArray>? by lazy {
        try {
            load()
        } catch (e: Throwable) {
            null
        }
    }

    /**
     * With one thread, par always runs its body sequentially on the caller and the pool is never
     * used.
     */
    private val threads = 1

    /**
     * Daemon threads at minimum priority, so the pool never keeps the process alive.
     */
    private val pool = Executors.newFixedThreadPool(threads) { r ->
        Thread(r, "ink-beatnet").apply {
            isDaemon = true
            priority = 1
        }
    }

    /**
     * Splits 0 until n into one contiguous slice per thread and waits for all of them, so callers
     * must only write indices that belong to their own i.
     */
    private fun par(n: Int, body: (Int) -> Unit) {
        if (n > 1 && threads != 1) {
            val per = (n + threads - 1) / threads
            val tasks = (0 until threads).mapNotNull { w ->
                val a = w * per
                val b = minOf(n, a + per)
                if (a >= b) null
                else Callable { for (i in a until b) body(i) }
            }
            // get rethrows any exception from a slice on the caller.
            for (f in pool.invokeAll(tasks)) f.get()
            return
        }
        for (i in 0 until n) body(i)
    }

    /**
     * Reading this triggers the lazy weight load on first use.
     */
    val ready: Boolean get() = weights != null

    /**
     * 128 triangular filters whose edges are spaced evenly on the mel scale between 30 Hz and
     * 11000 Hz; filter m rises from edge m to m+1 and falls to m+2, with a peak of 1 and no area
     * normalisation.
     */
    private val melBank by lazy {
        val bins = NFFT / 2 + 1
        val lo = hzToMel(30.0)
        val hi = hzToMel(11000.0)
        val f = DoubleArray(MELS + 2) { melToHz(lo + (hi - lo) * it / (MELS + 1)) }
        Array(MELS) { m ->
            FloatArray(bins) { b ->
                val hz = b * (RATE / 2.0) / (bins - 1)
                // Bin b sits at b * 11025 / 512 Hz; these are the rising and falling slopes, and
                // the smaller one, clamped at zero, forms the triangle.
                val hi2 = (hz - f[m]) / (f[m + 1] - f[m])
                val lo2 = (f[m + 2] - hz) / (f[m + 2] - f[m + 1])
                max(0.0, min(hi2, lo2)).toFloat()
            }
        }
    }

    /**
     * Transposed or reordered weight copies keyed by tensor name, shared across all calls and
     * threads.
     */
    private val turned = ConcurrentHashMap<String, FloatArray>()

    /**
     * Returns x itself when rate already matches; otherwise linearly interpolates at a fractional
     * step of rate / 22050 source samples per output sample.
     */
    fun resample(x: FloatArray, rate: Int): FloatArray {
        if (rate == RATE) return x
        val step = rate.toDouble() / RATE
        // When downsampling, low-pass first with a Hamming-windowed sinc to limit aliasing.
        val src = if (rate > RATE) {
            // Cutoff in cycles per source sample, just under the new Nyquist limit; for 44100 Hz
            // input the step is 2 and fc is 0.2375.
            val fc = 0.5 / step * 0.95
            val half = 16
            val h = FloatArray(2 * half + 1) { i ->
                val k = i - half
                val s = if (k == 0) 2 * fc else sin(2 * PI * fc * k) / (PI * k)
                (s * (0.54 - 0.46 * cos(2 * PI * i / (2 * half)))).toFloat()
            }
            // Normalising the taps to unit sum keeps the DC level unchanged.
            val hs = h.sum()
            for (i in h.indices) h[i] /= hs
            FloatArray(x.size) { i ->
                var a = 0f
                for (k in h.indices) {
                    val j = i + k - half
                    if (j in x.indices) a += x[j] * h[k]
                }
                a
            }
        } else x
        // Output length truncates; 44100 samples at 44100 Hz give 22050 samples.
        val out = FloatArray((x.size / step).toInt())
        for (i in out.indices) {
            val t = i * step
            val j = t.toInt()
            val f = (t - j).toFloat()
            val a = src[min(j, src.size - 1)]
            val b = src[min(j + 1, src.size - 1)]
            out[i] = a + (b - a) * f
        }
        return out
    }

    /**
     * Returns one 128-value row per frame; there are 1 + size / 441 frames, so 220500 samples give
     * 501 frames, each centred on t * 441.
     */
    fun spect(x: FloatArray): Array<FloatArray> {
        val frames = 1 + x.size / HOP
        val win = FloatArray(NFFT) { (0.5 - 0.5 * cos(2 * PI * it / NFFT)).toFloat() }
        val norm = 1f / sqrt(NFFT.toDouble()).toFloat()
        val bank = melBank
        val bins = NFFT / 2 + 1
        // Restricting each filter to its nonzero bins skips most of the 513 bins; an all-zero
        // filter gets the empty range 0 until 0.
        val from = IntArray(MELS) { m -> bank[m].indexOfFirst { it > 0f }.coerceAtLeast(0) }
        val to = IntArray(MELS) { m -> bank[m].indexOfLast { it > 0f } + 1 }
        val out = Array(frames) { FloatArray(MELS) }
        par(frames) { t ->
            val re = FloatArray(NFFT)
            val im = FloatArray(NFFT)
            // Start of the 1024-sample window, so the frame is centred on sample t * 441.
            val c = t * HOP - NFFT / 2
            for (i in 0 until NFFT) {
                var j = c + i
                // Reflect indices that fall outside the signal.
                if (x.size > 1) {
                    // Mirrors without repeating the edge sample: with 1000 samples, index 1003
                    // maps to 995 and -3 to 3; the loop repeats for signals shorter than the
                    // window.
                    while (j < 0 || j >= x.size) j = if (j < 0) -j else 2 * (x.size - 1) - j
                } else {
                    j = 0
                }
                re[i] = (if (x.size == 0) 0f else x[j]) * win[i]
            }
            Beat.fft(re, im)
            // Only the 513 non-negative frequency bins are used, each scaled by 1 / 32.
            val mag = FloatArray(bins) { sqrt(re[it] * re[it] + im[it] * im[it]) * norm }
            val row = out[t]
            for (m in 0 until MELS) {
                var s = 0f
                val w = bank[m]
                for (b in from[m] until to[m]) s += mag[b] * w[b]
                // Log compression; an all-zero band gives ln 1 = 0.
                row[m] = ln(1 + 1000 * s)
            }
        }
        return out
    }

    class Logits(val beat: FloatArray, val down: FloatArray)

    private fun weightNamed(name: String): FloatArray =
        weights!![name] ?: error("no $name")

    /**
     * Returns null when the weights are missing or the resampled audio is shorter than one second;
     * otherwise gives one beat and one downbeat logit per spectrogram frame.
     */
    fun logits(mono: FloatArray, rate: Int, chunk: Int = CHUNK): Logits? {
        if (!ready) return null
        val x = resample(mono, rate)
        if (x.size < RATE) return null
        val s = spect(x)
        val total = s.size
        /**
         * Frames left unwritten stay strongly negative, so peaks never reports them.
         */
        val beat = FloatArray(total) { -1000f }
        val down = FloatArray(total) { -1000f }
        if (total <= chunk) {
            val (b, d) = forward(s, 0, total)
            b.copyInto(beat)
            d.copyInto(down)
            return Logits(beat, down)
        }
        // Overlapping windows; the outer BORDER frames of each window are discarded.
        val starts = ArrayList<Int>()
        /**
         * Windows advance by 1488 frames starting at -6; for 4000 frames the starts are -6, 1482
         * and 2970 before the last is replaced.
         */
        var st = -BORDER
        while (st < total - BORDER) {
            starts.add(st)
            st += chunk - 2 * BORDER
        }
        /**
         * The final window is aligned so its last kept frame is the last frame; for 4000 frames it
         * starts at 2506 and keeps 2512 through 3999.
         */
        starts[starts.lastIndex] = total - (chunk - BORDER)
        /**
         * Running from the last window back means an earlier window overwrites a later one
         * wherever their kept frames overlap.
         */
        for (start in starts.reversed()) {
            val a = max(start, 0)
            val e = min(start + chunk, total)
            val padL = maxOf(0, -start)
            // Right padding of at most 6 zero rows keeps the final frame out of the discarded
            // border; a window starting at -6 is padded on the left instead.
            val padR = maxOf(0, minOf(BORDER, start + chunk - total))
            val i = padL + (e - a) + padR
            val chunkRows = Array(i) { k ->
                val j = k - padL + a
                if (j in a until e) s[j] else FloatArray(MELS)
            }
            val (b, d) = forward(chunkRows, 0, chunkRows.size)
            // Only positions 6 through size minus 7 are kept; the window at -6 keeps frames 0
            // through 1487.
            for (i2 in BORDER until chunkRows.size - BORDER) {
                val t = start + i2
                if (t in 0 until total) { beat[t] = b[i2]; down[t] = d[i2] }
            }
        }
        return Logits(beat, down)
    }

    /**
     * Runs the network on T rows of s starting at off and returns beat and downbeat logits per
     * row; the activation x is laid out as [frequency][time][channel].
     */
    private fun forward(s: Array<FloatArray>, off: Int, T: Int): Pair<FloatArray, FloatArray> {
        val D = 128

        val bnM = weightNamed("frontend.stem.bn1d.running_mean")
        val bnV = weightNamed("frontend.stem.bn1d.running_var")
        val bnW = weightNamed("frontend.stem.bn1d.weight")
        val bnB = weightNamed("frontend.stem.bn1d.bias")
        var C = 32
        var F = MELS / 4
        // Per-mel-bin batch normalisation with running statistics and epsilon 1e-5, transposed to
        // [bin][time].
        val x0 = Array(MELS) { f ->
            val k = bnW[f] / sqrt(bnV[f] + 1e-5f)
            FloatArray(T) { t -> (s[off + t][f] - bnM[f]) * k + bnB[f] }
        }
        // 32 frequency rows by T frames by 32 channels.
        var x = FloatArray(F * T * C)
        run {
            val cw = weightNamed("frontend.stem.conv2d.weight")
            // Convolution with a 4-bin stride-4 kernel along frequency and a 3-frame kernel along
            // time with zero padding, turning 128 bins into 32 rows of 32 channels.
            par(F) { fo ->
                for (t in 0 until T) for (c in 0 until C) {
                    var acc = 0f
                    for (kf in 0 until 4) {
                        val row = x0[fo * 4 + kf]
                        for (kt in 0 until 3) {
                            val tt = t + kt - 1
                            if (tt !in 0 until T) continue
                            acc += cw[(c * 4 + kf) * 3 + kt] * row[tt]
                        }
                    }
                    x[(fo * T + t) * C + c] = acc
                }
            }
        }
        bnGelu(x, C, "frontend.stem.bn2d")

        fun attnW(p: String, C: Int) = AttnW(
            weightNamed("$p.norm.gamma"),
            transposedWeight("$p.to_qkv.weight", 3 * C),
            transposedWeight("$p.to_gates.weight", C / 32),
            weightNamed("$p.to_gates.bias"),
            transposedWeight("$p.to_out.0.weight", C),
            weightNamed("$p.rotary_embed.freqs"),
        )
        fun ffW(p: String, C: Int) = FfW(
            weightNamed("$p.net.0.gamma"),
            transposedWeight("$p.net.1.weight", 4 * C),
            weightNamed("$p.net.1.bias"),
            transposedWeight("$p.net.4.weight", C),
            weightNamed("$p.net.4.bias"),
        )
        // Each block attends across frequency, then across time, then halves frequency and doubles
        // channels with a strided convolution.
        for (blk in 0 until 3) {
            val p = "frontend.blocks.$blk.partial."
            val aF = attnW("${p}attnF", C); val fF = ffW("${p}ffF", C)
            val aT = attnW("${p}attnT", C); val fT = ffW("${p}ffT", C)
            // For every frame, the F frequency rows are copied into a contiguous sequence, run
            // through one layer and copied back.
            par(T) { t ->
                val seq = FloatArray(F * C)
                for (f in 0 until F) System.arraycopy(x, (f * T + t) * C, seq, f * C, C)
                layer(seq, F, C, aF, fF, inner = false)
                for (f in 0 until F) System.arraycopy(seq, f * C, x, (f * T + t) * C, C)
            }
            // Along time each frequency row is already contiguous, so layer works in place at
            // offset f * T * C.
            if (F >= threads) par(F) { f -> layer(x, T, C, aT, fT, inner = false, off = f * T * C) }
            else for (f in 0 until F) layer(x, T, C, aT, fT, inner = true, off = f * T * C)
            run {
                val cw = weightNamed("frontend.blocks.$blk.conv2d.weight")
                val Co = 2 * C
                val Fo = F / 2
                // Reorders the convolution weight from [co][ci][kf][kt] to [kf][kt][ci][co] so the
                // innermost loop walks contiguous output channels; it is computed once and cached.
                val wp = turned.computeIfAbsent("frontend.blocks.$blk.conv2d") {
                    FloatArray(3 * 2 * C * Co).also { t ->
                        for (co in 0 until Co) for (ci in 0 until C) for (kf in 0 until 2) for (kt in 0 until 3)
                            t[((kf * 3 + kt) * C + ci) * Co + co] = cw[((co * C + ci) * 2 + kf) * 3 + kt]
                    }
                }
                val y = FloatArray(Fo * T * Co)
                val xs = x; val Ci = C
                // Stride 2 along frequency and 3 taps with padding along time; inputs equal to
                // zero add nothing and are skipped.
                par(Fo * T) { ft ->
                    val fo = ft / T; val t = ft % T
                    val o = ft * Co
                    for (kf in 0 until 2) {
                        val fi = fo * 2 + kf
                        for (kt in 0 until 3) {
                            val tt = t + kt - 1
                            if (tt !in 0 until T) continue
                            val xo = (fi * T + tt) * Ci
                            val wo = (kf * 3 + kt) * Ci
                            for (ci in 0 until Ci) {
                                val xv = xs[xo + ci]
                                if (xv == 0f) continue
                                val r = (wo + ci) * Co
                                for (co in 0 until Co) y[o + co] += xv * wp[r + co]
                            }
                        }
                    }
                }
                // After three blocks the shape goes from 32 rows by 32 channels to 4 rows by 256
                // channels.
                x = y; C = Co; F = Fo
            }
            bnGelu(x, C, "frontend.blocks.$blk.norm")
        }
        // Each frame's 256 channels by 4 rows give 1024 features, projected to 128.
        val lw = transposedWeight("frontend.linear.weight", D)
        val lb = weightNamed("frontend.linear.bias")
        val h = FloatArray(T * D)
        par(T) { t ->
            val v = FloatArray(C * F)
            // Features are ordered channel first, then frequency, to match the projection's input
            // order.
            for (c in 0 until C) for (f in 0 until F) v[c * F + f] = x[(f * T + t) * C + c]
            linear(v, 0, C * F, lw, D, lb, h, t * D)
        }
        for (l in 0 until 6) {
            val p = "transformer_blocks.layers.$l."
            layer(h, T, D, attnW("${p}0", D), ffW("${p}1", D))
        }
        rmsNorm(h, T, D, weightNamed("transformer_blocks.norm.gamma"))
        val hw = weightNamed("task_heads.beat_downbeat_lin.weight")
        val hb = weightNamed("task_heads.beat_downbeat_lin.bias")
        val beat = FloatArray(T)
        val down = FloatArray(T)
        for (t in 0 until T) {
            var b = hb[0]; var d = hb[1]
            for (i in 0 until D) {
                b += hw[i] * h[t * D + i]
                d += hw[D + i] * h[t * D + i]
            }
            // The beat logit adds the downbeat logit to the head's own beat output, so a strong
            // downbeat also counts as a beat.
            beat[t] = b + d; down[t] = d
        }
        return beat to down
    }

    // Caches the weight transposed to [in][out] layout and frees the original.
    private fun transposedWeight(name: String, outs: Int): FloatArray = turned.computeIfAbsent(name) {
        // Runs once per name; afterwards computeIfAbsent returns the cached copy, so the removed
        // original is never looked up again.
        val m = weightNamed(name)
        // Input width follows from the size: a qkv matrix of 49152 values with outs 384 has 128
        // inputs.
        val ins = m.size / outs
        FloatArray(m.size).also { t ->
            for (o in 0 until outs) for (i in 0 until ins) t[i * outs + o] = m[o * ins + i]
        }.also { weights!!.remove(name) }
    }

    /**
     * Writes O outputs at out[oo] as bias plus the sum of x[xo + i] times row i of the [in][out]
     * matrix t; without bias the range starts at zero.
     */
    private fun linear(
        x: FloatArray, xo: Int, I: Int,
        t: FloatArray, O: Int, bias: FloatArray?, out: FloatArray, oo: Int,
    ) {
        if (bias != null) System.arraycopy(bias, 0, out, oo, O) else out.fill(0f, oo, oo + O)
        for (i in 0 until I) {
            val xi = x[xo + i]
            // Zero inputs contribute nothing, so their whole row of t is skipped.
            if (xi == 0f) continue
            val to = i * O
            for (o in 0 until O) out[oo + o] += xi * t[to + o]
        }
    }

    /**
     * Inference batch normalisation followed by GELU, in place; the channel is the fastest index,
     * so every block of C values is one position.
     */
    private fun bnGelu(x: FloatArray, C: Int, p: String) {
        val m = weightNamed("$p.running_mean"); val v = weightNamed("$p.running_var")
        val g = weightNamed("$p.weight"); val b = weightNamed("$p.bias")
        // Scale per channel, folded once so the inner loop needs one multiply and one add.
        val k = FloatArray(C) { g[it] / sqrt(v[it] + 1e-5f) }
        val n = x.size / C
        par(n) { i ->
            val o = i * C
            for (c in 0 until C) x[o + c] = gelu((x[o + c] - m[c]) * k[c] + b[c])
        }
    }

    /**
     * Normalises L rows of width C, writing into into, which defaults to x itself.
     */
    private fun rmsNorm(x: FloatArray, L: Int, C: Int, gamma: FloatArray, off: Int = 0, into: FloatArray = x, intoOff: Int = off) {
        val sc = sqrt(C.toDouble()).toFloat()
        for (n in 0 until L) rmsRow(x, off + n * C, C, gamma, sc, into, intoOff + n * C)
    }

    private fun rmsRow(x: FloatArray, o: Int, C: Int, gamma: FloatArray, sc: Float, into: FloatArray, io: Int) {
        var ss = 0f; for (c in 0 until C) ss += x[o + c] * x[o + c]
        // Scales the row to a root-mean-square of 1 before gamma: with C 128 the factor is 11.31
        // divided by the row's length; the 1e-12 floor sends an all-zero row to zero instead of
        // dividing by zero.
        val k = sc / max(sqrt(ss.toDouble()).toFloat(), 1e-12f)
        for (c in 0 until C) into[io + c] = x[o + c] * k * gamma[c]
    }

    /**
     * Per-thread buffers keyed by sequence length and width, so layer calls on the same thread
     * reuse them.
     */
    private val scratch = ThreadLocal<HashMap<Long, Scratch>>()
    /**
     * Per-thread score buffer for four query rows, replaced only when a longer sequence needs more
     * room.
     */
    private val rows = ThreadLocal<FloatArray>()

    /**
     * Buffers for one layer call: q and kt are [head][position][32], v is [head][32][position],
     * gates is [position][head] and att is [position][C].
     */
    private class Scratch(L: Int, C: Int) {
        val H = C / 32
        val xn = FloatArray(L * C)
        val q = FloatArray(H * L * 32)
        val kt = FloatArray(H * 32 * L)
        val v = FloatArray(H * L * 32)
        val gates = FloatArray(L * H)
        val att = FloatArray(L * C)
        val row = FloatArray(4 * C)
        val hid = FloatArray(4 * C)
    }

    /**
     * Only sequences of up to 64 positions are cached, which bounds per-thread memory; longer ones
     * get fresh buffers each call.
     */
    private fun scratchFor(L: Int, C: Int): Scratch {
        if (L > 64) return Scratch(L, C)
        val m = scratch.get() ?: HashMap<Long, Scratch>().also { scratch.set(it) }
        return m.getOrPut((L.toLong() shl 32) or C.toLong()) { Scratch(L, C) }
    }

    /**
     * One pre-norm transformer layer applied in place to L rows of width C at off: gated
     * multi-head attention with rotary positions, then a GELU feed-forward, each added back as a
     * residual.
     */
    private fun layer(x: FloatArray, L: Int, C: Int, a: AttnW, f: FfW, inner: Boolean = true, off: Int = 0) {
        val H = C / 32
        val D = 32
        // With inner set, the row loops themselves go through par; otherwise they run serially and
        // the caller parallelises across sequences.
        val loop: (Int, (Int) -> Unit) -> Unit =
            if (inner) ({ n, body -> par(n, body) }) else ({ n, body -> for (i in 0 until n) body(i) })
        // Shared buffers are only reused when rows run serially, since s.row and s.hid are
        // overwritten for every row.
        val s = if (inner) Scratch(L, C) else scratchFor(L, C)
        val xn = s.xn; val q = s.q; val kt = s.kt; val v = s.v; val gates = s.gates; val att = s.att
        val sc0 = sqrt(C.toDouble()).toFloat()
        loop(L) { n ->
            val xo = n * C
            rmsRow(x, off + xo, C, a.gamma, sc0, xn, xo)
            // A fresh row buffer is needed when rows may run concurrently.
            val qkv = if (inner) FloatArray(3 * C) else s.row
            linear(xn, xo, C, a.qkv, 3 * C, null, qkv, 0)
            for (hh in 0 until H) {
                var g = a.gb[hh]
                for (i in 0 until C) g += xn[xo + i] * a.gates[i * H + hh]
                // Per-head sigmoid gate from the normalised input, later multiplied into that
                // head's attention output.
                gates[n * H + hh] = 1f / (1f + kotlin.math.exp(-g))
                val qo = (hh * L + n) * D
                val b = hh * D
                // Rotary position embedding on query and key.
                for (i in 0 until D / 2) {
                    // Pair i of each head is rotated by position n times freqs[i], applied
                    // identically to query and key so their dot product depends on the position
                    // difference.
                    val th = n * a.freqs[i]
                    val cs = cos(th); val sn = sin(th)
                    val q0 = qkv[b + 2 * i]; val q1 = qkv[b + 2 * i + 1]
                    q[qo + 2 * i] = q0 * cs - q1 * sn
                    q[qo + 2 * i + 1] = q1 * cs + q0 * sn
                    val k0 = qkv[C + b + 2 * i]; val k1 = qkv[C + b + 2 * i + 1]
                    kt[qo + 2 * i] = k0 * cs - k1 * sn
                    kt[qo + 2 * i + 1] = k1 * cs + k0 * sn
                }
                // Values are stored transposed so the weighted sum can read four feature rows
                // contiguously.
                for (d in 0 until D) v[(hh * D + d) * L + n] = qkv[2 * C + b + d]
            }
        }
        val scale = 1f / sqrt(D.toDouble()).toFloat()
        // For L = 10 there are 3 groups, the last holding rows 8 and 9 only.
        val groups = (L + 3) / 4
        // Attention is computed four query rows at a time.
        loop(H * groups) { hg ->
            val hh = hg / groups
            val i0 = (hg % groups) * 4
            val m = min(4, L - i0)
            val Lp = ((L + 3) / 4) * 4
            // Score rows are Lp wide, L rounded up to a multiple of 4, so the four-column tiles
            // never run past the row.
            val sc = rows.get()?.takeIf { it.size >= 4 * Lp } ?: FloatArray(4 * Lp).also { rows.set(it) }
            // Missing query rows in a short last group repeat the last valid row; their results
            // are discarded.
            val qa = (hh * L + i0) * D; val qb = (hh * L + i0 + min(1, m - 1)) * D
            val qc = (hh * L + i0 + min(2, m - 1)) * D; val qd = (hh * L + i0 + min(3, m - 1)) * D
            var j = 0
            while (j < L) {
                // Key indices past the end repeat the last key; the extra scores land in columns L
                // to Lp and are zeroed below.
                val ka = (hh * L + j) * D; val kb = (hh * L + min(j + 1, L - 1)) * D
                val kc = (hh * L + min(j + 2, L - 1)) * D; val kd = (hh * L + min(j + 3, L - 1)) * D
                var s00 = 0f; var s01 = 0f; var s02 = 0f; var s03 = 0f
                var s10 = 0f; var s11 = 0f; var s12 = 0f; var s13 = 0f
                var s20 = 0f; var s21 = 0f; var s22 = 0f; var s23 = 0f
                var s30 = 0f; var s31 = 0f; var s32 = 0f; var s33 = 0f
                for (d in 0 until D) {
                    val a0 = q[qa + d]; val a1 = q[qb + d]; val a2 = q[qc + d]; val a3 = q[qd + d]
                    val b0 = kt[ka + d]; val b1 = kt[kb + d]; val b2 = kt[kc + d]; val b3 = kt[kd + d]
                    s00 += a0 * b0; s01 += a0 * b1; s02 += a0 * b2; s03 += a0 * b3
                    s10 += a1 * b0; s11 += a1 * b1; s12 += a1 * b2; s13 += a1 * b3
                    s20 += a2 * b0; s21 += a2 * b1; s22 += a2 * b2; s23 += a2 * b3
                    s30 += a3 * b0; s31 += a3 * b1; s32 += a3 * b2; s33 += a3 * b3
                }
                sc[j] = s00 * scale; sc[j + 1] = s01 * scale; sc[j + 2] = s02 * scale; sc[j + 3] = s03 * scale
                sc[Lp + j] = s10 * scale; sc[Lp + j + 1] = s11 * scale; sc[Lp + j + 2] = s12 * scale; sc[Lp + j + 3] = s13 * scale
                sc[2 * Lp + j] = s20 * scale; sc[2 * Lp + j + 1] = s21 * scale; sc[2 * Lp + j + 2] = s22 * scale; sc[2 * Lp + j + 3] = s23 * scale
                sc[3 * Lp + j] = s30 * scale; sc[3 * Lp + j + 1] = s31 * scale; sc[3 * Lp + j + 2] = s32 * scale; sc[3 * Lp + j + 3] = s33 * scale
                j += 4
            }
            val g = FloatArray(4)
            for (r in 0 until 4) {
                val ro = r * Lp
                var mx = Float.NEGATIVE_INFINITY
                for (k in 0 until L) if (sc[ro + k] > mx) mx = sc[ro + k]
                var sum = 0f
                for (k in 0 until L) { val e = fexp(sc[ro + k] - mx); sc[ro + k] = e; sum += e }
                // Zeroed padding columns add nothing when values are summed.
                for (k in L until Lp) sc[ro + k] = 0f
                // The softmax denominator is folded into the gate, so probabilities are never
                // divided out; rows past m get zero.
                g[r] = if (r < m) gates[(i0 + r) * H + hh] / sum else 0f
            }
            var d = 0
            while (d < D) {
                // Four consecutive feature rows of this head's transposed values, each L long.
                val va = (hh * D + d) * L
                val vb = va + L; val vc = vb + L; val vd = vc + L
                var s00 = 0f; var s01 = 0f; var s02 = 0f; var s03 = 0f
                var s10 = 0f; var s11 = 0f; var s12 = 0f; var s13 = 0f
                var s20 = 0f; var s21 = 0f; var s22 = 0f; var s23 = 0f
                var s30 = 0f; var s31 = 0f; var s32 = 0f; var s33 = 0f
                for (k in 0 until L) {
                    val p0 = sc[k]; val p1 = sc[Lp + k]; val p2 = sc[2 * Lp + k]; val p3 = sc[3 * Lp + k]
                    val b0 = v[va + k]; val b1 = v[vb + k]; val b2 = v[vc + k]; val b3 = v[vd + k]
                    s00 += p0 * b0; s01 += p0 * b1; s02 += p0 * b2; s03 += p0 * b3
                    s10 += p1 * b0; s11 += p1 * b1; s12 += p1 * b2; s13 += p1 * b3
                    s20 += p2 * b0; s21 += p2 * b1; s22 += p2 * b2; s23 += p2 * b3
                    s30 += p3 * b0; s31 += p3 * b1; s32 += p3 * b2; s33 += p3 * b3
                }
                // Output lands at query row i0, this head's 32-column slice, feature d; rows past
                // m are not written.
                val o0 = i0 * C + hh * D + d
                att[o0] = s00 * g[0]; att[o0 + 1] = s01 * g[0]; att[o0 + 2] = s02 * g[0]; att[o0 + 3] = s03 * g[0]
                if (m > 1) { val o = o0 + C; att[o] = s10 * g[1]; att[o + 1] = s11 * g[1]; att[o + 2] = s12 * g[1]; att[o + 3] = s13 * g[1] }
                if (m > 2) { val o = o0 + 2 * C; att[o] = s20 * g[2]; att[o + 1] = s21 * g[2]; att[o + 2] = s22 * g[2]; att[o + 3] = s23 * g[2] }
                if (m > 3) { val o = o0 + 3 * C; att[o] = s30 * g[3]; att[o + 1] = s31 * g[3]; att[o + 2] = s32 * g[3]; att[o + 3] = s33 * g[3] }
                d += 4
            }
        }
        // Output projection and residual, then the feed-forward with its own residual, one
        // position at a time.
        loop(L) { n ->
            val o = off + n * C
            val ao = n * C
            // y holds C outputs of the attention projection and later of the second feed-forward
            // projection.
            val y = if (inner) FloatArray(4 * C) else s.row
            linear(att, ao, C, a.out, C, null, y, 0)
            for (c in 0 until C) x[o + c] += y[c]
            // xn is overwritten with the feed-forward input now that the attention step no longer
            // needs it.
            rmsRow(x, o, C, f.gamma, sc0, xn, ao)
            val hid = if (inner) FloatArray(4 * C) else s.hid
            linear(xn, ao, C, f.w1, 4 * C, f.b1, hid, 0)
            for (i in 0 until 4 * C) hid[i] = gelu(hid[i])
            linear(hid, 0, 4 * C, f.w2, C, f.b2, y, 0)
            for (c in 0 until C) x[o + c] += y[c]
        }
    }

    // Fast exp: 2^floor(y) from the exponent bits times a polynomial for the fractional part.
    private fun fexp(x: Float): Float {
        // Below -87 the result is treated as zero; in layer every argument is at most 0, so
        // results fall in 0 to 1.
        if (x < -87f) return 0f
        // Rewrites e^x as 2^y with y = x * log2 e.
        val y = x * 1.44269504f
        val i = kotlin.math.floor(y.toDouble()).toFloat()
        val f = y - i
        val p = 1f + f * (0.693147181f + f * (0.240226507f + f *
            (0.0555041086f + f * (0.00961812910f + f * 0.00133335581f))))
        // Builds 2^i by placing i + 127 in the float exponent field.
        return Float.fromBits(((i.toInt() + 127) shl 23)) * p
    }

    // Exact GELU with erf from a polynomial approximation.
    private fun gelu(x: Float): Float {
        // Works on the absolute value and restores the sign at the end, because erf is odd.
        val z = Math.abs(x) / 1.41421356f
        val t = 1f / (1f + 0.3275911f * z)
        val e = 1f - (((((1.061405429f * t - 1.453152027f) * t) + 1.421413741f) * t -
            0.284496736f) * t + 0.254829592f) * t * exp(-z * z)
        val erf = if (x < 0f) -e else e
        return 0.5f * x * (1f + erf)
    }

    /**
     * Beat and downbeat times in seconds.
     */
    class Read(val beats: DoubleArray, val downs: DoubleArray)

    /**
     * Downbeats are snapped to the nearest beat time, or kept as they are when there are no beats,
     * and duplicates after snapping are removed.
     */
    fun read(mono: FloatArray, rate: Int): Read? {
        val l = logits(mono, rate) ?: return null
        val b = peaks(l.beat)
        val downs = peaks(l.down)
        val d = downs.map { t -> b.minByOrNull { abs(it - t) } ?: t }.distinct().toDoubleArray()
        return Read(b, d)
    }

    /**
     * Converts the grid from seconds to milliseconds and shifts it by startMs; returns null when
     * either stage fails.
     */
    fun find(mono: FloatArray, rate: Int, startMs: Long): Beat.Found? {
        val r = read(mono, rate) ?: return null
        val g = grid(r.beats, r.downs) ?: return null
        return Beat.Found(
            g.period * 1000, startMs + g.first * 1000, g.sure,
            startMs + g.down * 1000,
            Beat.barsOf(mono, rate, startMs, startMs + g.down * 1000, g.period * 1000),
            g.coverage,
        )
    }

    /**
     * Period and times in seconds; sure is a confidence score, coverage and onGrid are fractions
     * between 0 and 1.
     */
    class Grid(
        val period: Double, val first: Double, val down: Double,
        val sure: Double, val coverage: Double, val onGrid: Double,
    )

    /**
     * Fits beats to a constant-period grid; needs at least 8 beats and at least 4 on the grid
     * after fitting.
     */
    fun grid(b: DoubleArray, downs: DoubleArray): Grid? {
        if (b.size < 8) return null
        val iois = (1 until b.size).map { b[it] - b[it - 1] }.sorted()
        /**
         * Median inter-beat interval as the first period guess.
         */
        var p = iois[iois.size / 2]
        /**
         * Only periods above 0.25 s and up to 1.5 s, 240 down to 40 beats per minute, are
         * accepted.
         */
        if (p <= 0.25 || p > 1.5) return null
        var a = b[0]
        var keep = b.indices.toList()
        // Refit period and offset by least squares, dropping beats off the grid.
        repeat(3) {
            // Each kept beat gets the integer index of its nearest grid slot.
            val ks = keep.map { Math.round((b[it] - a) / p).toDouble() }
            val ts = keep.map { b[it] }
            val n = ks.size
            val mk = ks.average(); val mt = ts.average()
            var num = 0.0; var den = 0.0
            for (i in 0 until n) { num += (ks[i] - mk) * (ts[i] - mt); den += (ks[i] - mk) * (ks[i] - mk) }
            // Least-squares line through index and time gives the period as slope and the offset
            // as intercept; all indices equal leaves them unchanged.
            if (den > 0.0) { p = num / den; a = mt - p * mk }
            keep = b.indices.filter { i ->
                val k = Math.round((b[i] - a) / p)
                // A beat stays on the grid only within 10 percent of a period from its slot; all
                // beats are rechecked each pass, so dropped ones can return.
                abs(b[i] - (a + k * p)) <= 0.1 * p
            }
            if (keep.size < 4) return null
        }
        val ks = keep.map { Math.round((b[it] - a) / p) }.distinct()
        val k0 = ks.min()
        val k1 = ks.max()
        val onGrid = keep.size.toDouble() / b.size
        /**
         * Fraction of slots between the first and last index that hold a beat.
         */
        val coverage = ks.size.toDouble() / (k1 - k0 + 1)
        val q = min(onGrid, coverage)
        /**
         * With the worse ratio at least 0.7 and 12 or more slots, sure runs from 3.5 to 6.5: q =
         * 0.85 gives 5.0; otherwise it scales to 2.375 at 0.7.
         */
        val sure = if (q >= 0.7 && ks.size >= 12) 3.5 + 3.0 * (q - 0.7) / 0.3 else 2.375 * q / 0.7
        val votes = IntArray(4)
        for (d in downs) {
            val k = Math.round((d - a) / p)
            // A downbeat within 15 percent of a period votes for its slot position mod 4; the +4
            // keeps negative offsets in range.
            if (abs(d - (a + k * p)) <= 0.15 * p) votes[((k - k0) % 4 + 4).toInt() % 4]++
        }
        /**
         * Ties go to the lowest phase, and with no votes the phase is 0.
         */
        val phase = votes.indices.maxByOrNull { votes[it] } ?: 0
        /**
         * first is the earliest slot holding a beat; down is the slot 0 to 3 after it that got the
         * most votes.
         */
        return Grid(p, a + k0 * p, a + (k0 + phase) * p, sure, coverage, onGrid)
    }

    /**
     * Returns peak times in seconds.
     */
    fun peaks(l: FloatArray): DoubleArray {
        val idx = ArrayList<Int>()
        for (t in l.indices) {
            // Only positive logits can be peaks.
            if (l[t] <= 0f) continue
            var top = true
            // A frame is a peak when no neighbour within 3 frames is strictly higher, so equal
            // neighbours both qualify.
            for (j in max(0, t - 3)..min(l.size - 1, t + 3)) if (l[j] > l[t]) { top = false; break }
            if (top) idx.add(t)
        }
        val out = ArrayList<Double>()
        var i = 0
        while (i < idx.size) {
            var p = idx[i].toDouble(); var c = 1; var last = idx[i]
            // Runs of adjacent peak frames become one peak at their mean: frames 100 and 101 give
            // 100.5, which is 2.01 s.
            while (i + 1 < idx.size && idx[i + 1] - last <= 1) {
                i++; c++; p += (idx[i] - p) / c; last = idx[i]
            }
            out.add(p / FPS)
            i++
        }
        return out.toDoubleArray()
    }

    // Format: "BT01", little-endian count, then per tensor: name length, name,
    // rank, dims, and half-precision values.
    private fun load(): MutableMap<String, FloatArray> {
        // Loading through the class resource stream needs the file to be packaged with the
        // classes.
        val stream = BeatNet::class.java.getResourceAsStream("/beat_this_small.bin")
            ?: error("no beat_this_small.bin")
        DataInputStream(stream.buffered()).use { dis ->
            fun le(): Int = Integer.reverseBytes(dis.readInt())
            val magic = ByteArray(4).also { dis.readFully(it) }
            // Any other header fails here, and the lazy loader turns that into null weights.
            require(String(magic) == "BT01")
            // A concurrent map, since transposedWeight removes entries while forward runs.
            val out = ConcurrentHashMap<String, FloatArray>()
            val count = le()
            repeat(count) {
                val nameLen = le()
                val name = String(ByteArray(nameLen).also(dis::readFully))
                // Reads the rank, then that many dimensions, and multiplies them; a rank of 0
                // gives one value.
                val n = (1 until le() + 1).fold(1) { acc, _ -> acc * le() }
                val raw = ByteArray(2 * n).also(dis::readFully)
                // Each value is two little-endian bytes of half-precision data.
                out[name] = FloatArray(n) { j ->
                    val h = (raw[2 * j].toInt() and 0xff) or ((raw[2 * j + 1].toInt() and 0xff) shl 8)
                    half(h)
                }
            }
            return out
        }
    }

    // IEEE 754 half-precision bits to float.
    private fun half(h: Int): Float {
        // Sign, 5-bit exponent and 10-bit mantissa.
        val s = (h ushr 15) and 1
        val e = (h ushr 10) and 0x1f
        val m = h and 0x3ff
        val v = when (e) {
            // Subnormal: mantissa fraction times 2^-14.
            0 -> m / 1024f * 0.00006103515625f
            31 -> if (m == 0) Float.POSITIVE_INFINITY else Float.NaN
            else -> Float.fromBits(((e - 15 + 127) shl 23) or (m shl 13))
        }
        return if (s == 1) -v else v
    }

    /**
     * Linear below 1000 Hz at 200 / 3 Hz per mel, reaching 15 mel at 1000 Hz; logarithmic above,
     * with 27 mel per factor of 6.4.
     */
    private fun hzToMel(f: Double) =
        if (f < 1000.0) 3.0 * f / 200.0 else 15.0 + ln(f / 1000.0) / (ln(6.4) / 27.0)

    /**
     * Inverse of hzToMel, with the same 15-mel switch point.
     */
    private fun melToHz(m: Double) =
        if (m < 15.0) 200.0 * m / 3.0 else 1000.0 * exp((m - 15.0) * (ln(6.4) / 27.0))
}
