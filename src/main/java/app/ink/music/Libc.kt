/*
 * Maps setlocale through JNA; a null result means the C call failed.
 */
package app.ink.music

import com.sun.jna.Library

// JNA binding to the C library's setlocale.
interface Libc : Library {
    fun setlocale(category: Int, locale: String): String?
}
