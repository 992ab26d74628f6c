/*
 * Describes a played stream's format and builds a short label from it, showing bit depth and kHz
 * for lossless codecs and bitrate otherwise.
 */
package app.ink.music

import java.util.Locale

/** Technical details of a played stream: codec, bit depth, sample rate, channels and bitrate. */
data class Heard(
    val id: String, val codec: String, val bits: Int, val rate: Int,
    val channels: Int, val kbps: Int, val from: String, val gain: Float?,
    val via: String = "",
) {
    val lossless: Boolean get() = codec in LOSSLESS
    val hires: Boolean get() = lossless && (bits > 16 || rate > 48_000)
    val word: String get() = when {
        lossless && rate > 0 -> "$codec ${if (bits > 0) "$bits/" else ""}${khz(rate)}"
        kbps > 0 -> "$codec $kbps"
        else -> codec
    }

    companion object {
        val LOSSLESS = setOf("flac", "alac", "wav")
        /**
         * Whole kilohertz print without decimals, so 48000 gives "48" and 44100 gives "44.1";
         * Locale.ROOT keeps the dot as the separator.
         */
        fun khz(hz: Int) =
            if (hz % 1000 == 0) "${hz / 1000}" else String.format(Locale.ROOT, "%.1f", hz / 1000f)
    }
}
