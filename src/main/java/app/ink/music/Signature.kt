/*
 * The audio fingerprint Recognize sends: from 16 kHz mono 16-bit samples, a spectrogram taken in
 * steps of 128 samples over a Hann window of 2048, whose strong local peaks are kept per frequency
 * band and packed into the binary signature the recognition service reads, as a data uri.
 */
package app.ink.music

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Base64
import java.util.zip.CRC32
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.ln
import kotlin.math.max

object Signature {
    private const val RATE = 16_000
    private const val N = 2048
    private const val BINS = N / 2 + 1

    private class Peak(val pass: Int, val magnitude: Int, val bin: Int)

    /** The fingerprint of little-endian 16-bit samples at 16 kHz, as a data uri. */
    fun fromI16(pcm: ByteArray): String {
        /**
         * Samples are read in pairs of bytes, so an odd trailing byte is dropped.
         */
        val b = ByteBuffer.wrap(pcm).order(ByteOrder.LITTLE_ENDIAN)
        val samples = ShortArray(pcm.size / 2) { b.getShort(it * 2) }
        val peaks = Array(4) { ArrayList<Peak>() }
        /**
         * Using (i + 1) / (N + 1) keeps both ends of the window above zero, where the i / (N - 1)
         * form would zero them.
         */
        val hann = FloatArray(N) { i -> (0.5 - 0.5 * cos(2 * PI * (i + 1) / (N + 1))).toFloat() }
        val ring = ShortArray(N)
        /**
         * This is the next write slot in ring. Because N is a power of two, "and (N - 1)" wraps
         * it, so 2047 + 1 becomes 0.
         */
        var at = 0
        // the last 256 spectra as they are and as spread over their neighbours
        val ffts = Array(256) { FloatArray(BINS) }
        val spread = Array(256) { FloatArray(BINS) }
        var done = 0
        val re = FloatArray(N); val im = FloatArray(N)
        var chunk = 0
        /**
         * Each pass adds 128 new samples, and a tail shorter than 128 is ignored. Ring starts at
         * zero, so the first window holds 1920 zeros.
         */
        while ((chunk + 1) * 128 <= samples.size) {
            for (k in 0 until 128) { ring[at] = samples[chunk * 128 + k]; at = (at + 1) and (N - 1) }
            chunk++
            for (i in 0 until N) { re[i] = ring[(i + at) and (N - 1)] * hann[i]; im[i] = 0f }
            Beat.fft(re, im)
            // Both rings hold 256 slots, so writing slot "done and 255" replaces the spectrum from
            // 256 passes earlier.
            val f = ffts[done and 255]
            // Power is divided by 2^17 and floored at 1e-10, so the logarithm in find never sees
            // zero.
            for (i in 0 until BINS) f[i] = max((re[i] * re[i] + im[i] * im[i]) / (1 shl 17), 1e-10f)
            // spread each peak over the next two bins, then back over the 1st, 3rd and 6th spectra before
            val s = f.copyOf()
            // This runs forwards, and s[i + 1] and s[i + 2] are not yet changed when read, so each
            // bin takes the largest of the original three. The last two bins keep their own
            // values.
            for (i in 0..BINS - 3) s[i] = max(s[i], max(s[i + 1], s[i + 2]))
            for (i in 0 until BINS) {
                var most = s[i]
                // The maximum carries down the chain, so the spectrum 6 back also takes what was
                // given to the ones 1 and 3 back. A negative index wraps, so done 0 with back 1
                // gives slot 255.
                for (back in intArrayOf(1, 3, 6)) {
                    val former = spread[(done - back) and 255]
                    former[i] = max(former[i], most)
                    most = former[i]
                }
            }
            spread[done and 255] = s
            done++
            if (done >= 46) find(ffts, spread, done, peaks)
        }
        return "data:audio/vnd.shazam.sig;base64," + Base64.getEncoder().encodeToString(pack(samples.size, peaks))
    }

    private fun find(ffts: Array<FloatArray>, spread: Array<FloatArray>, done: Int, peaks: Array<ArrayList<Peak>>) {
        val f46 = ffts[(done - 46) and 255]
        val s49 = spread[(done - 49) and 255]
        // This range keeps bin - 10 and bin + 8 inside 0..1024.
        for (bin in 10..1014) {
            val v = f46[bin]
            if (v < 1f / 64 || v < s49[bin - 1]) continue
            var most = 0f
            for (o in intArrayOf(-10, -7, -4, -3, 1, 2, 5, 8)) most = max(most, s49[bin + o])
            if (v <= most) continue
            // With c = done - 46, offset -53 is c - 7, -45 is c + 1, and 165..249 wrap to c - 45
            // through c + 39. These checks all read bin - 1, which spreading has widened to cover
            // bin - 1 to bin + 1.
            for (o in intArrayOf(-53, -45, 165, 172, 179, 186, 193, 200, 214, 221, 228, 235, 242, 249)) most = max(most, spread[(done + o) and 255][bin - 1])
            if (v <= most) continue
            // ln(64) * 1477.3 is about 6144, so the 1/64 floor maps to roughly 0.
            fun level(x: Float) = ln(max(1f / 64, x)) * 1477.3f + 6144f
            val mag = level(v); val before = level(f46[bin - 1]); val after = level(f46[bin + 1])
            val curve = mag * 2 - before - after
            if (curve <= 0f) continue
            // A parabola through the three levels moves the bin by a fraction in 1/64 steps. With
            // before equal to after, corrected is bin * 64.
            val corrected = bin * 64 + ((after - before) * 32 / curve).toInt()
            // Bin 64 gives corrected 4096, and 4096 * 8000 / 65536 is 500 Hz, which falls in band
            // 0.
            val hz = corrected * (RATE / 2f / 1024f / 64f)
            val band = when {
                hz < 250 -> continue
                hz < 520 -> 0
                hz < 1450 -> 1
                hz < 3500 -> 2
                hz <= 5500 -> 3
                else -> continue
            }
            peaks[band] += Peak(done - 46, mag.toInt(), corrected)
        }
    }

    /** The binary signature: a 48-byte header, then each band's peaks as steps in time. */
    private fun pack(count: Int, peaks: Array<ArrayList<Peak>>): ByteArray {
        val body = ByteArrayOutputStream()
        fun u32(o: ByteArrayOutputStream, v: Int) = o.write(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(v).array())
        fun u16(o: ByteArrayOutputStream, v: Int) = o.write(ByteBuffer.allocate(2).order(ByteOrder.LITTLE_ENDIAN).putShort(v.toShort()).array())
        peaks.forEachIndexed { band, list ->
            if (list.isEmpty()) return@forEachIndexed
            val part = ByteArrayOutputStream()
            var pass = 0
            for (p in list) {
                // Peaks arrive in rising pass order. A gap of 255 or more writes 0xff and the
                // absolute pass, so the delta byte that follows is 0. For example, going from 10
                // to 300 writes 0xff, then 300, then 0.
                if (p.pass - pass >= 255) { part.write(0xff); u32(part, p.pass); pass = p.pass }
                part.write(p.pass - pass)
                u16(part, p.magnitude); u16(part, p.bin)
                pass = p.pass
            }
            u32(body, 0x60030040 + band)
            u32(body, part.size())
            part.writeTo(body)
            // The length field counts the part without padding. A part of 10 bytes gets 2 zero
            // bytes.
            repeat((4 - part.size() % 4) % 4) { body.write(0) }
        }
        // The fourteen ints written below take 56 bytes, so the body fills the buffer exactly.
        val size = body.size() + 8
        val all = ByteBuffer.allocate(48 + size).order(ByteOrder.LITTLE_ENDIAN)
        all.putInt(0xcafe2580.toInt()); all.putInt(0); all.putInt(size); all.putInt(0x94119c00.toInt())
        all.putInt(0); all.putInt(0); all.putInt(0)
        all.putInt(3 shl 27)                      // 16000 Hz
        all.putInt(0); all.putInt(0)
        // This adds 0.24 s of samples (3840), so 16000 samples give 19840.
        all.putInt((count + RATE * 0.24).toInt())
        all.putInt((15 shl 19) + 0x40000)
        all.putInt(0x40000000); all.putInt(size)
        all.put(body.toByteArray())
        val bytes = all.array()
        // The checksum covers everything from byte 8 on. It must come after all writes, and
        // storing it at offset 4 does not change it.
        val crc = CRC32().apply { update(bytes, 8, bytes.size - 8) }.value
        ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).putInt(4, crc.toInt())
        return bytes
    }
}
