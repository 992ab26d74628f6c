/*
 * Declares, for JNA, the Windows DWM call that sets one window attribute.
 */
package app.ink.music

import com.sun.jna.Pointer
import com.sun.jna.ptr.IntByReference

/** The one DWM call used. */
internal interface Dwm : com.sun.jna.Library {
    fun DwmSetWindowAttribute(hwnd: Pointer, attribute: Int, value: IntByReference, size: Int): Int
}
