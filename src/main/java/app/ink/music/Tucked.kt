/*
 * Decides whether closing the window quits or hides it to the system tray, and brings it back. The
 * choice persists as a marker file. Away marks the hidden state.
 */
package app.ink.music

import java.awt.EventQueue
import java.awt.Frame
import java.awt.SystemTray
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow

// Closing the window when there's a tray to live in: close means away, not quit.
object Tucked {
    private val file = File(Home.dir, "close-to-tray")

    // probed once. false on macOS, and false where the tray isn't supported or the probe fails
    val trayable: Boolean by lazy {
        if (Home.mac) false else runCatching { SystemTray.isSupported() }.getOrDefault(false)
    }

    // on only when chosen (marker file present) and a tray exists
    val keep = MutableStateFlow(!Home.mac && file.exists() && trayable)

    // true while the window is closed to the tray
    val away = MutableStateFlow(false)

    fun choose(on: Boolean) {
        keep.value = on
        runCatching { if (on) writeText(file, "") else file.delete() }
        // Turning the choice off also ends any away state.
        if (!on) away.value = false
    }

    /**
     * With keep off this quits outright. With it on, only the away flag changes.
     */
    fun close() { if (keep.value) away.value = true else quit() }

    fun back() {
        away.value = false
        Win.back = true
        if (!Home.mac) Win.state?.isMinimized = false
        // Runs on the AWT event thread and raises the first displayable frame whose title matches
        // exactly.
        EventQueue.invokeLater {
            Frame.getFrames().firstOrNull { it.title == "ink music" && it.isDisplayable }
                ?.apply { toFront(); requestFocus() }
        }
    }
}
