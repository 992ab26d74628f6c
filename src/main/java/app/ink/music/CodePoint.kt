/*
 * Turns an integer code point into a String, encoding values above 0xFFFF as a UTF-16 surrogate
 * pair.
 */
package app.ink.music

/** Code point → text. Surrogates and values outside Unicode give an empty string. */
fun Int.codePoint(): String = when {
    this in 0..0x10FFFF && this !in 0xD800..0xDFFF ->
        if (this < 0x10000) toChar().toString()
        else {
            // For example, 0x1F600 gives cp 0xF600, high 0xD83D and low 0xDE00.
            val cp = this - 0x10000
            charArrayOf((0xD800 + (cp shr 10)).toChar(), (0xDC00 + (cp and 0x3FF)).toChar()).concatToString()
        }
    else -> ""
}
