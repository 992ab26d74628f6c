/*
 * Builds a short grid mark and lead names for YouTube Music mixes; mark tries the supermix title,
 * then a number read from the art link, then the title's first word.
 */
package app.ink.music

import kotlin.io.encoding.Base64
import kotlin.io.encoding.ExperimentalEncodingApi

/**
 * Marks and lead names for YouTube Music's mixes.
 */
object TubeMixes {
    /** The grid's mark for one mix: "SUPER" for the supermix, else its number padded to two digits, else the title's first word. */
    fun mark(title: String, art: String?): String {
        if (title.startsWith("My Supermix", ignoreCase = true)) return "SUPER"
        // A number of 7 gives "07".
        number(art)?.let { return it.toString().padStart(2, '0') }
        return title.substringBefore(' ').uppercase()
    }

    /**
     * The mix's number, read from the "r" parameter of its art link: in the decoded
     * bytes, the byte after 08 08 10, if it lies in 1..99.
     */
    @OptIn(ExperimentalEncodingApi::class)
    fun number(art: String?): Int? = runCatching {
        // For "...?r=abc&s=1" this gives "abc"; no "r=" gives null.
        val r = art?.substringAfter("r=", "")?.substringBefore('&')?.takeIf { it.isNotEmpty() } ?: return@runCatching null
        val p = Base64.UrlSafe.withPadding(Base64.PaddingOption.ABSENT_OPTIONAL)
            .decode(r.replace("%3D", "")) // the "=" padding, url-encoded
        // Stopping at size minus 3 keeps p[i + 3] in range, and the first match decides even when
        // its byte is out of range.
        for (i in 0 until p.size - 3)
            if (p[i] == 0x08.toByte() && p[i + 1] == 0x08.toByte() && p[i + 2] == 0x10.toByte()) {
                // Bytes of 128 and above turn negative here, so they fall outside 1..99.
                val n = p[i + 3].toInt()
                return@runCatching if (n in 1..99) n else null
            }
        null
    }.getOrNull()

    /** The first of [leads], or empty. */
    fun lead(said: String): String = leads(said).firstOrNull().orEmpty()

    /** The names in [said], split on commas and bullets, trimmed, without empty ones and "mix". */
    fun leads(said: String): List<String> =
        said.split(", ", " • ", " · ").map { it.trim() }.filter { it.isNotEmpty() && !it.equals("mix", true) }
}
