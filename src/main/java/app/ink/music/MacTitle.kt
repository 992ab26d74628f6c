/*
 * Handles a title-bar double click on macOS. It reads the system double-click preference on a
 * background thread. On the Swing thread it then toggles the main window between the screen's
 * usable area and its earlier bounds. before holds those earlier bounds and is touched only on the
 * Swing thread.
 */
package app.ink.music

import androidx.compose.ui.window.WindowPlacement
import java.awt.Frame
import java.awt.Rectangle
import java.awt.Toolkit
import javax.swing.SwingUtilities

object MacTitle {
    private var before: Rectangle? = null
    private fun action(): String = runCatching {
        val p = ProcessBuilder("defaults", "read", "-g", "AppleActionOnDoubleClick").redirectErrorStream(true).start()
        val out = p.inputStream.reader().readText().trim()
        // A read failure or a nonzero exit falls back to Maximize, so the toggle still happens.
        if (p.waitFor() == 0) out else "Maximize"
    }.getOrDefault("Maximize")

    fun doubleClicked() {
        val state = Win.state ?: return
        if (state.placement == WindowPlacement.Fullscreen) return
        Thread {
            val a = action()
            SwingUtilities.invokeLater {
                if (a == "None" || a == "Minimize") return@invokeLater
                val w = Frame.getFrames().firstOrNull { it.title == "ink music" && it.isDisplayable && it.isVisible && it.width >= 600 }
                    ?: return@invokeLater
                val gc = w.graphicsConfiguration
                val ins = Toolkit.getDefaultToolkit().getScreenInsets(gc)
                val b = gc.bounds
                val room = Rectangle(b.x + ins.left, b.y + ins.top,
                    b.width - ins.left - ins.right, b.height - ins.top - ins.bottom)
                val was = before
                // The window is restored only if it still exactly fills the area. Otherwise its
                // current bounds are recorded and it fills the area, so a window moved after
                // maximizing maximizes again.
                if (was != null && w.bounds == room) { w.bounds = was; before = null } else { before = w.bounds; w.bounds = room }
            }
        }.start()
    }
}
