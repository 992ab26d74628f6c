/*
 * Toggles fullscreen for the main window through full(on) and reports it through the full getter,
 * using state and window assigned from outside. While state is unset, full(on) does nothing.
 * Entering saves the placement, size and position into was, before and beforeAt, and leaving
 * restores them. Because covering is Compose state, UI that reads full recomposes when the Windows
 * path changes.
 */
package app.ink.music

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.WindowPlacement
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.WindowState
import javax.swing.Timer

// Fullscreen for the main window. On Windows the screen is covered by hand (natively if possible,
// else by sizing the floating window to the screen); elsewhere the Fullscreen placement is used.
internal object Win {
    var state: WindowState? = null // the main window's state
    var window: java.awt.Window? = null // the live AWT window; only the Windows path needs it
    private var was = WindowPlacement.Floating
    // The floating size and position, restored when fullscreen turns off.
    var before: DpSize? = null
    var beforeAt: WindowPosition? = null
    // Whether the Windows path currently covers the screen.
    private var covering by mutableStateOf(false)

    /** Set when the window comes back from the tray; the next look at its size brings it forward. */
    @Volatile var back = false

    /** The window's size and placement, as the glass follows them. */
    data class Dims(val size: DpSize, val placement: WindowPlacement)

    /** The main window's dims as they stand; null before it is up. */
    fun get(): Dims? = state?.let { Dims(it.size, it.placement) }

    /** Back from the tray: the window comes forward with the focus. */
    fun opened() { window?.apply { toFront(); requestFocus() } }

    /** The title strip dragged: the window follows the pointer (dx, dy in pixels of the content). */
    fun drag(dx: Float, dy: Float) {
        val w = window ?: return
        val s = state
        if (s != null && s.placement != WindowPlacement.Floating) return
        val k = w.graphicsConfiguration?.defaultTransform?.scaleX ?: 1.0
        w.setLocation(w.x + (dx / k).toInt(), w.y + (dy / k).toInt())
    }

    /**
     * True on either path: covering on Windows, or a Fullscreen placement elsewhere.
     */
    val full get() = covering || state?.placement == WindowPlacement.Fullscreen

    fun full(on: Boolean) {
        val s = state ?: return
        // Windows: cover the screen without the Fullscreen placement.
        if (Home.windows) {
            // Returning early keeps a second enter from overwriting the saved floating rectangle
            // with the screen-sized one.
            if (on == covering) return
            val w = window
            if (w != null) {
                // Try the native fullscreen first.
                if (on) InkTitle.full(w, true)
                // The native call's Boolean picks the path: true finishes here, and false drops to
                // the hand-sized fallback below.
                if (if (on) WinFull.enter(w) else WinFull.leave(w)) {
                    covering = on
                    if (!on) InkTitle.full(w, false)
                    return
                }
                if (on) InkTitle.full(w, false) // the native call failed, so give the caption back
            }
            // Fallback: size the floating window to the screen by hand.
            covering = on
            if (on) {
                was = s.placement; before = s.size; beforeAt = s.position
                // The bounds of the screen holding the main frame, else of the default screen.
                val frame = java.awt.Frame.getFrames().firstOrNull { it.isDisplayable && it.title == "ink music" }
                val b = frame?.graphicsConfiguration?.bounds
                    ?: java.awt.GraphicsEnvironment.getLocalGraphicsEnvironment().defaultScreenDevice.defaultConfiguration.bounds
                s.placement = WindowPlacement.Floating
                s.position = WindowPosition(b.x.dp, b.y.dp)
                // Screen bounds in AWT units are used directly as dp, so a 1920x1080 screen gives
                // a 1920.dp by 1080.dp window.
                s.size = DpSize(b.width.dp, b.height.dp)
            } else {
                s.placement = was
                // The saved rectangle is reapplied only if the window was floating; otherwise just
                // the old placement comes back.
                if (was == WindowPlacement.Floating) {
                    before?.let { s.size = it }
                    beforeAt?.let { if (it.isSpecified) s.position = it }
                }
            }
            return
        }
        // This uses the combined getter, so off Windows it compares against the current placement.
        if (on == full) return
        if (on) {
            // Only a floating window's rectangle is saved; from another placement, before and
            // beforeAt keep older values.
            was = s.placement; if (s.placement == WindowPlacement.Floating) { before = s.size; beforeAt = s.position }
            s.placement = WindowPlacement.Fullscreen
        } else {
            s.placement = was
            // Restore the remembered floating rectangle after a delay; a size narrower than
            // [Placed.LEAST] is not restored.
            if (was == WindowPlacement.Floating) Timer(700) {
                before?.takeIf { it.width >= Placed.LEAST.width }?.let { s.size = it }
                beforeAt?.takeIf { it.isSpecified }?.let { s.position = it }
            }.apply { isRepeats = false }.start()
        }
    }
}
