/*
 * Manages the mini-player: its on flag, its saved position in mini.json, and how it works with the
 * main window's minimized and Tucked states. On macOS, hiding tucks the app away; elsewhere it
 * minimizes the window. A dock reopen undoes either state.
 */
package app.ink.music

import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.WindowPosition
import java.awt.Desktop
import java.awt.desktop.AppReopenedListener
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import org.json.JSONObject

object Mini {
    val on = MutableStateFlow(false)

    private val file = File(Home.dir, "mini.json")

    fun at(): WindowPosition {
        val o = runCatching { JSONObject(readText(file)) }.getOrNull()
        if (o != null) {
            val x = o.optDouble("x").toFloat(); val y = o.optDouble("y").toFloat()
            val s = Placed.screenAt(x.toInt(), y.toInt())
            // The position is clamped so a 440 by 128 area stays on the screen found at the saved
            // point. An unreadable file or no matching screen falls back to the top-end corner.
            if (s != null) return WindowPosition(
                x.coerceIn(s.x.toFloat(), (s.x + s.width - 440).toFloat().coerceAtLeast(s.x.toFloat())).dp,
                y.coerceIn(s.y.toFloat(), (s.y + s.height - 128).toFloat().coerceAtLeast(s.y.toFloat())).dp)
        }
        return WindowPosition(Alignment.TopEnd)
    }

    fun keep(p: WindowPosition) {
        // Positions that are not specified, such as alignment-based ones, are not saved.
        if (!p.isSpecified) return
        runCatching { Home.write(file, JSONObject().put("x", p.x.value).put("y", p.y.value).toString()) }
    }

    /**
     * Opens only while Player has a current item.
     */
    fun open() { if (Player.now.value != null) on.value = true }

    fun close() {
        on.value = false
        if (!Home.mac) Win.state?.isMinimized = false
        if (Tucked.away.value) Tucked.back()
    }

    fun away() { if (Home.mac) Tucked.away.value = true else Win.state?.isMinimized = true }

    fun dockReopens() {
        if (!Home.mac) return
        runCatching {
            Desktop.getDesktop().addAppEventListener(
                AppReopenedListener {
                    // A reopen first closes the mini-player if it is showing, and otherwise brings
                    // a tucked window back.
                    if (on.value) Mini.close() else if (Tucked.away.value) Tucked.back()
                }
            )
        }
    }
}
