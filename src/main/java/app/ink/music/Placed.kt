/*
 * Restores and saves the desktop window's size, position and maximized state as JSON in Home.dir.
 * remember builds the first WindowState from that file, using screenAt to find the screen a saved
 * position belongs to; keep writes the state back, and its checks decide what remember reads at
 * the next launch.
 */
package app.ink.music

import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.WindowPlacement
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.WindowState
import androidx.compose.ui.window.rememberWindowState
import java.awt.GraphicsEnvironment
import java.awt.Rectangle
import java.awt.Toolkit
import java.io.File
import org.json.JSONObject

object Placed {
  private val FIRST = DpSize(1440.dp, 900.dp)
  val LEAST = DpSize(720.dp, 520.dp)
  private val file = File(Home.dir, "window.json")

  @Composable fun remember(): WindowState {
    // A missing or unreadable file yields null, and the window then opens maximized and centered.
    val o = runCatching { JSONObject(file.readText()) }.getOrNull()
    val at = if (o != null && o.has("x")) screenAt(o.optDouble("x").toInt(), o.optDouble("y").toInt()) else null
    val avail = at ?: runCatching { GraphicsEnvironment.getLocalGraphicsEnvironment().maximumWindowBounds }.getOrNull()
    // The size is scaled to the screen only when there is no file: 90% of a 1280-wide area is
    // 1152, which is below 1440, so 1152 is used.
    var w = o?.optDouble("w", FIRST.width.value.toDouble())?.toFloat()
      ?: avail?.let { minOf(FIRST.width.value, it.width * .9f) } ?: FIRST.width.value
    var h = o?.optDouble("h", FIRST.height.value.toDouble())?.toFloat()
      ?: avail?.let { minOf(FIRST.height.value, it.height * .9f) } ?: FIRST.height.value
    w = maxOf(w, LEAST.width.value); if (avail != null) w = minOf(w, avail.width.toFloat())
    h = maxOf(h, LEAST.height.value); if (avail != null) h = minOf(h, avail.height.toFloat())
    val size = DpSize(w.dp, h.dp)
    val position = if (o != null && o.has("x")) {
      var x = o.optDouble("x").toFloat(); var y = o.optDouble("y").toFloat()
      if (avail != null) {
        // Pulls the window inside the area: with area x 0, area width 1280 and window width 1000,
        // a saved x of 500 becomes 280.
        x = x.coerceIn(avail.x.toFloat(), maxOf(avail.x.toFloat(), avail.x + avail.width - size.width.value))
        y = y.coerceIn(avail.y.toFloat(), maxOf(avail.y.toFloat(), avail.y + avail.height - size.height.value))
      }
      WindowPosition(x.dp, y.dp)
    } else WindowPosition(Alignment.Center)
    // A file that lacks the zoomed key reads as false, so the window floats.
    val placement = if (o?.optBoolean("zoomed") ?: true) WindowPlacement.Maximized else WindowPlacement.Floating
    return rememberWindowState(placement, false, position, size)
  }

  /** Usable bounds (minus insets) of the screen holding (x, y), allowing a 40-pixel margin. */
  fun screenAt(x: Int, y: Int): Rectangle? = runCatching {
    // Null when no screen matches or AWT throws; remember then falls back to the overall maximum
    // window bounds.
    GraphicsEnvironment.getLocalGraphicsEnvironment().screenDevices.map {
      val c = it.defaultConfiguration; val b = c.bounds
      val i = Toolkit.getDefaultToolkit().getScreenInsets(c)
      Rectangle(b.x + i.left, b.y + i.top, b.width - i.left - i.right, b.height - i.top - i.bottom)
    }.firstOrNull { Rectangle(it.x - 40, it.y - 40, it.width + 80, it.height + 80).contains(x + 40, y + 40) }
  }.getOrNull()

  fun keep(s: WindowState) {
    // Skipped while minimized or while Win.full is set, so those states never overwrite the saved
    // one.
    if (s.isMinimized || Win.full) return
    val floating = s.placement == WindowPlacement.Floating
    // When the window is not floating, Win.before and Win.beforeAt are stored if set, instead of
    // the current maximized size and position.
    val size = if (floating) s.size else Win.before ?: s.size
    val p = if (floating) s.position else Win.beforeAt ?: s.position
    // Unspecified Dp sizes are NaN and fail isFinite, and sizes below LEAST are dropped too.
    if (!size.width.value.isFinite() || size.width < LEAST.width || size.height < LEAST.height) return
    runCatching {
      val j = JSONObject().put("w", size.width.value).put("h", size.height.value).put("zoomed", s.placement == WindowPlacement.Maximized)
      // Without x, remember centers the window.
      if (p.isSpecified) j.put("x", p.x.value).put("y", p.y.value)
      Home.write(file, j.toString())
    }
  }
}
