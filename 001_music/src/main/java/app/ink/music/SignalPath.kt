/*
 * Turns audio details into readable values: sent parses a quality string into a Heard, and the
 * private helpers map sample format and output driver names one string at a time.
 */
package app.ink.music

import java.util.Locale

/**
 * Parses a quality string such as `flac 24/96` or `mp3 320`. For a lossless codec the last
 * number is the sample rate in kHz; otherwise it is the bit rate. Returns null when nothing
 * matches.
 */
fun sent(quality: String, id: String): Heard? {
    val regex = Regex("^(\\w+)(?:\\s+(?:(\\d+)/)?([\\d.]+))?")
    val m = regex.find(quality.trim().lowercase(Locale.ROOT)) ?: return null
    val codec = m.groupValues[1]
    val lossless = codec in Heard.LOSSLESS
    // For "flac 24/96", group 3 is "96", giving a rate of 96000; "44.1" parses as a float and
    // gives 44100.
    val rate = if (lossless) m.groupValues[3].toFloatOrNull()?.let { (it * 1000).toInt() } ?: 0 else 0
    val bits = m.groupValues[2].toIntOrNull() ?: 0
    // A lossy value with a decimal, such as "320.5", fails toIntOrNull and becomes 0.
    val bitRate = if (lossless) 0 else m.groupValues[3].toIntOrNull() ?: 0
    return Heard(id, codec, bits, rate, 0, bitRate, "", null)
}

/**
 * Turns mpv's sample format name (`s32p`, `floatp`, `s16`) into a readable bit depth label.
 */
private fun bitsOf(format: String): String {
    val f = format.removeSuffix("p")
    return when {
        f == "float" -> "32 bit float"
        f == "double" -> "64 bit float"
        // "s32p" loses the "p" and the leading letter, giving "32 bit".
        f.startsWith("s") || f.startsWith("u") -> f.drop(1).toIntOrNull()?.let { "$it bit" } ?: f
        else -> f
    }
}

/**
 * "s24p" gives 24, and names that don't parse give 0.
 */
private fun depth(format: String): Int {
    val f = format.removeSuffix("p")
    return when {
        f == "float" -> 32
        f == "double" -> 64
        else -> f.drop(1).toIntOrNull() ?: 0
    }
}

/**
 * Names not matched here are returned unchanged.
 */
private fun system(ao: String): String = when {
    ao.startsWith("coreaudio") -> "macos"
    ao == "wasapi" -> "windows"
    ao == "pipewire" -> "pipewire"
    ao == "pulse" -> "pulseaudio"
    ao == "alsa" -> "alsa"
    ao == "null" -> "nothing"
    else -> ao
}
