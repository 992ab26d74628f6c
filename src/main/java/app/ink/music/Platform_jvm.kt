/*
 * Gives the JVM versions of the platform calls: the current time in milliseconds, and folding of
 * case and accents for matching.
 */
package app.ink.music

import java.text.Normalizer

/** JVM implementations of the platform-specific calls. */

fun nowMs(): Long = System.currentTimeMillis()

/** Strip diacritics and case so "Café" and "cafe" are the same to
 *  the matcher. NFD decomposes the accented char into base + combining
 *  mark, which the regex then drops. */
fun fold(s: String): String {
    val decomposed = Normalizer.normalize(s.lowercase(), Normalizer.Form.NFD)
    return "\\p{M}+".toRegex().replace(decomposed, "")
}
