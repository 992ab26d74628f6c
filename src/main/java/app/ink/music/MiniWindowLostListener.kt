/*
 * Window listener that responds to deactivation of the mini window by calling WinTop.keep for it.
 */
package app.ink.music

import androidx.compose.ui.awt.ComposeWindow
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent
import javax.swing.SwingUtilities

/**
 * Puts the window back on top whenever it is deactivated.
 */
internal class MiniWindowLostListener(private val w: ComposeWindow) : WindowAdapter() {

    override fun windowDeactivated(e: WindowEvent) {

        // invokeLater defers the call until the current deactivation event has finished
        // dispatching on the event thread.
        SwingUtilities.invokeLater { WinTop.keep(w) }
    }
}
