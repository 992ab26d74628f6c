/*
 * Switches a window into borderless fullscreen on Windows through user32 calls loaded with JNA,
 * and back again. enter() records the old style, extended style, bounds and maximized flag in the
 * single saved Was, then strips the frame bits and sizes the window to its monitor. leave()
 * applies that snapshot in reverse and clears it. Only one snapshot is held at a time, and both
 * calls report failure by returning false rather than throwing.
 */
package app.ink.music

import com.sun.jna.Library
import com.sun.jna.Native
import com.sun.jna.Pointer
import com.sun.jna.Structure
import java.awt.Window

// Real fullscreen on Windows: strip the caption and frame styles, then move + resize the window
// directly to the monitor bounds. The previous style, bounds and maximized state are kept for leave().
internal object WinFull {

    private const val GWL_STYLE = -16
    private const val GWL_EXSTYLE = -20
    private const val WS_CAPTION = 0x00C00000L
    private const val WS_THICKFRAME = 0x00040000L
    private const val WS_EX_FRAMES = 0x00020301L // dialog modal frame | window, client and static edges
    private const val WM_SYSCOMMAND = 0x0112
    private const val SC_RESTORE = 0xF120L
    private const val SC_MAXIMIZE = 0xF030L
    private const val MONITOR_DEFAULTTONEAREST = 2
    private const val SWP_NOZORDER = 0x0004
    private const val SWP_NOACTIVATE = 0x0010
    private const val SWP_FRAMECHANGED = 0x0020

    @Structure.FieldOrder("left", "top", "right", "bottom")
    class Rect : Structure() {
        @JvmField var left = 0
        @JvmField var top = 0
        @JvmField var right = 0
        @JvmField var bottom = 0
    }

    @Structure.FieldOrder("cbSize", "ml", "mt", "mr", "mb", "wl", "wt", "wr", "wb", "flags")
    class MonitorInfo : Structure() {
        /**
         * 40 is the byte size of the ten 4-byte Int fields, which GetMonitorInfoW expects to be
         * set before the call.
         */
        @JvmField var cbSize = 40 // bounds ml/mt/mr/mb = whole screen
        @JvmField var ml = 0
        @JvmField var mt = 0
        @JvmField var mr = 0
        @JvmField var mb = 0
        @JvmField var wl = 0 // the work area, which excludes the taskbar
        @JvmField var wt = 0
        @JvmField var wr = 0
        @JvmField var wb = 0
        @JvmField var flags = 0
    }

    private interface User32 : Library {
        fun GetWindowLongPtrW(hwnd: Pointer, index: Int): Long
        fun SetWindowLongPtrW(hwnd: Pointer, index: Int, value: Long): Long
        fun SetWindowPos(hwnd: Pointer, after: Pointer?, x: Int, y: Int, cx: Int, cy: Int, flags: Int): Boolean
        fun GetWindowRect(hwnd: Pointer, rect: Rect): Boolean
        fun IsZoomed(hwnd: Pointer): Boolean
        fun SendMessageW(hwnd: Pointer, msg: Int, w: Long, l: Long): Long
        fun MonitorFromWindow(hwnd: Pointer, flags: Int): Pointer?
        fun GetMonitorInfoW(monitor: Pointer, info: MonitorInfo): Boolean
    }

    /**
     * Loaded on first use, so a load failure surfaces inside enter or leave and is caught there.
     */
    private val user: User32 by lazy { Native.load("user32", User32::class.java) }
    /**
     * Non-null exactly while fullscreen is active, so it also serves as the on/off flag.
     */
    private var was: Was? = null

    fun enter(window: Window): Boolean = try {
        // A repeated enter returns true without capturing again, so the saved state is never
        // overwritten with the stripped fullscreen style.
        if (was != null) true else {
            val hwnd = Native.getWindowPointer(window) ?: return false
            val zoomed = user.IsZoomed(hwnd)
            if (zoomed) user.SendMessageW(hwnd, WM_SYSCOMMAND, SC_RESTORE, 0) // un-maximize first
            val style = user.GetWindowLongPtrW(hwnd, GWL_STYLE)
            val ex = user.GetWindowLongPtrW(hwnd, GWL_EXSTYLE)
            // Read after the restore, so the saved rect holds the normal-size bounds rather than
            // the maximized ones; the maximized flag is kept separately.
            val rect = Rect()
            user.GetWindowRect(hwnd, rect)
            val mon = user.MonitorFromWindow(hwnd, MONITOR_DEFAULTTONEAREST) ?: return false
            val m = MonitorInfo()
            if (!user.GetMonitorInfoW(mon, m)) return false // without bounds we don't touch the style (or lose the window)
            // Saved only after every query has succeeded, so an early return leaves no
            // half-entered state.
            was = Was(style, ex, rect, zoomed)
            user.SetWindowLongPtrW(hwnd, GWL_STYLE, style and (WS_CAPTION or WS_THICKFRAME).inv())
            user.SetWindowLongPtrW(hwnd, GWL_EXSTYLE, ex and WS_EX_FRAMES.inv())
            // Position and size come from the whole-monitor bounds; for example, a monitor with
            // left 1920 and right 3840 gives x 1920 and width 1920. SWP_FRAMECHANGED makes the
            // changed styles take effect.
            user.SetWindowPos(hwnd, null, m.ml, m.mt, m.mr - m.ml, m.mb - m.mt,
                SWP_NOZORDER or SWP_NOACTIVATE or SWP_FRAMECHANGED)
            true
        }
    } catch (e: Throwable) { Log.d("full screen: $e"); false }

    fun leave(window: Window): Boolean = try {
        val w = was
        if (w == null) false else {
            // Cleared before the handle lookup, so even a failed leave ends the fullscreen state
            // and a later enter captures afresh.
            was = null
            val hwnd = Native.getWindowPointer(window) ?: return false
            user.SetWindowLongPtrW(hwnd, GWL_STYLE, w.style)
            user.SetWindowLongPtrW(hwnd, GWL_EXSTYLE, w.ex)
            val r = w.rect
            user.SetWindowPos(hwnd, null, r.left, r.top, r.right - r.left, r.bottom - r.top,
                SWP_NOZORDER or SWP_NOACTIVATE or SWP_FRAMECHANGED)
            // Maximizing comes last, after the normal bounds are back, so un-maximizing later
            // returns to the pre-fullscreen size.
            if (w.zoomed) user.SendMessageW(hwnd, WM_SYSCOMMAND, SC_MAXIMIZE, 0)
            true
        }
    } catch (e: Throwable) { Log.d("full screen: $e"); false }

    private class Was(val style: Long, val ex: Long, val rect: Rect, val zoomed: Boolean)
}
