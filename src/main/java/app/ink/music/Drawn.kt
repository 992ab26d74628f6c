/*
 * Caches rendered text bitmaps and text layouts under one shared key built from wording, size,
 * colour and density. Callers build the key, look it up, draw only on a miss and store the result
 * with put or keepLaid.
 */
package app.ink.music

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Density

/**
 * Bitmaps and layouts of drawn text, kept between draws so a frame can reuse what it drew before
 * and only draw what it hasn't.
 */
internal object Drawn {
    /**
     * Each bitmap weighs four bytes per pixel against a budget of 24 shl 20 (25,165,824), so a
     * 400×100 bitmap counts 160,000.
     */
    private val kept = Lru<String, ImageBitmap>(24 shl 20) { it.width * it.height * 4 }

    /** Keys identify what a text looks like — its wording, its size and colour, the density it was
     *  laid out at — never where it draws. */
    fun key(text: String, style: TextStyle, d: Density): String =
        "$text|${style.fontSize}|${style.color}|${d.density}|${d.fontScale}"

    fun get(key: String): ImageBitmap? = kept[key]

    /** Whether a layout's bitmap would take more than 48 MB. */
    fun tooBig(l: TextLayoutResult): Boolean = l.size.width.toLong() * l.size.height * 4 > 48L shl 20

    fun put(key: String, b: ImageBitmap) { kept[key] = b }

    /** The last few text layouts, keyed like the bitmaps. */
    private val layouts = Lru<String, TextLayoutResult>(8) { 1 }

    fun laid(key: String): TextLayoutResult? = layouts[key]

    fun keepLaid(key: String, l: TextLayoutResult) {
        layouts[key] = l
    }
}
