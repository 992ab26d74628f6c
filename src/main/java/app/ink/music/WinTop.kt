/*
 * Reasserts always-on-top for a window through user32's SetWindowPos each time keep() is called,
 * without moving, resizing or activating it.
 */
package app.ink.music

import com.sun.jna.Library
import com.sun.jna.Native
import com.sun.jna.Pointer
import java.awt.Window

// Keeps the window above other apps on Windows: SetWindowPos(HWND_TOPMOST) puts the window at the
// top of the z-order every time it is called.
internal object WinTop {

    private interface User32 : Library {
        fun SetWindowPos(hwnd: Pointer, after: Pointer?, x: Int, y: Int, cx: Int, cy: Int, flags: Int): Boolean
    }

    // Loaded lazily and guarded: null if user32 can't be loaded.
    private val user: User32? by lazy { runCatching { Native.load("user32", User32::class.java) }.getOrNull() }

    // HWND_TOPMOST is an invalid handle (-1) used as a sentinel for the z-order argument
    private val TOPMOST = Pointer(-1L)
    /**
     * With SWP_NOSIZE and SWP_NOMOVE set, the zero position and size passed in keep() are ignored.
     */
    private const val SWP_NOSIZE = 0x0001
    private const val SWP_NOMOVE = 0x0002
    private const val SWP_NOACTIVATE = 0x0010 // re-asserting topmost mustn't steal focus from other apps
    private const val SWP_NOOWNERZORDER = 0x0200

    fun keep(window: Window) {
        // Only while Windows mode is on and the window is actually on screen.
        if (!Home.windows || !window.isShowing) return
        try {
            // Any failure, including a null handle, ends silently apart from a log line.
            val hwnd = Native.getWindowPointer(window) ?: return
            // user is null when user32 could not be loaded, and the call is then skipped.
            user?.SetWindowPos(hwnd, TOPMOST, 0, 0, 0, 0,
                SWP_NOMOVE or SWP_NOSIZE or SWP_NOACTIVATE or SWP_NOOWNERZORDER)
        } catch (e: Throwable) { Log.d("topmost: $e") }
    }
}
