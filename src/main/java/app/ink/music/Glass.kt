/*
 * Keeps the main window's corners on Windows 11 in step with its placement: rounded while it
 * floats, square once it fills the screen (maximized or full). Applied on every resize and move;
 * elsewhere, and on Windows without the attribute, it does nothing.
 */
package app.ink.music

import androidx.compose.ui.window.WindowPlacement
import com.sun.jna.Native
import com.sun.jna.ptr.IntByReference
import java.awt.Window

internal object Glass {
    private const val CORNERS = 33   // DWMWA_WINDOW_CORNER_PREFERENCE
    private const val SQUARE = 1
    private const val ROUND = 2

    private val dwm: Dwm? by lazy { if (Home.windows) runCatching { Native.load("dwmapi", Dwm::class.java) }.getOrNull() else null }

    fun apply(w: Window, dims: Win.Dims) {
        val d = dwm ?: return
        val round = dims.placement == WindowPlacement.Floating && !Win.full
        runCatching { d.DwmSetWindowAttribute(Native.getWindowPointer(w), CORNERS, IntByReference(if (round) ROUND else SQUARE), 4) }
    }
}
