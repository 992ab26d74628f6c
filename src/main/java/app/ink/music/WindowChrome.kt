/*
 * Adjusts the desktop window chrome for each OS. Two composables draw a top strip that passes
 * pointer drag deltas to Win.drag. darkTitleBar sets window attributes through JNA and dwmapi on
 * Windows, and linuxWindow sets the Java2D UI scale and X11 toolkit fields on Linux.
 */
package app.ink.music

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import com.sun.jna.Native
import com.sun.jna.ptr.IntByReference
import java.awt.Toolkit
import java.awt.Window

@Composable
fun TitleStrip(k: Float) {
    // The strip is skipped when InkTitle.on is false or Win.full is true.
    if (!InkTitle.on || Win.full) return
    // Each drag change is consumed so inner handlers don't also react to it. The height scales
    // with k, so k = 1.5 gives 51 dp.
    Box(Modifier.fillMaxWidth().height((34f * k).dp).pointerInput(Unit) { detectDragGestures { ch, d -> ch.consume(); Win.drag(d.x, d.y) } })
}

@Composable
fun MacTitleStrip(k: Float) {
    if (!Home.mac) return
    Box(Modifier.fillMaxWidth().height((28f * k).dp).pointerInput(Unit, MacTitleStripHandler).pointerInput(Unit) { detectDragGestures { ch, d -> ch.consume(); Win.drag(d.x, d.y) } })
}

fun darkTitleBar(window: Window) {
    if (!Home.windows) return
    try {
        val dwm = Native.load("dwmapi", Dwm::class.java); val h = Native.getWindowPointer(window)
        // The final 4 is the byte size of the Int passed by reference.
        fun set(attr: Int, v: Int) { dwm.DwmSetWindowAttribute(h, attr, IntByReference(v), 4) }
        set(20, 1); set(35, 0x000000); set(36, 0xECF0F1); set(34, 0x000000)
    } catch (t: Throwable) { }
}

fun linuxWindow() {
    if (Home.mac || Home.windows) return
    // Map Xft.dpi to a whole UI scale, only when the user hasn't set the scale themselves.
    if (System.getenv("GDK_SCALE") == null && System.getenv("J2D_UISCALE") == null &&
        System.getProperty("sun.java2d.uiScale") == null
    ) {
        // The result is null if xrdb can't run, prints no Xft.dpi line or prints a value that
        // isn't a float.
        val dpi = runCatching {
            val p = ProcessBuilder("xrdb", "-query").redirectErrorStream(true).start()
            p.inputStream.bufferedReader().readLines()
                .firstOrNull { it.startsWith("Xft.dpi:") }?.substringAfter(':')?.trim()?.toFloat()
        }.getOrNull()
        // A dpi of 144 gives 1.5, which rounds to a scale of 2. A dpi of 120 is below the limit,
        // so nothing is set.
        if (dpi != null && dpi >= 144f) System.setProperty("sun.java2d.uiScale", Math.round(dpi / 96f).toString())
    }
    val framed = listOf("GNOME", "KDE", "XFCE", "CINNAMON", "MATE", "UNITY", "BUDGIE", "LXQT", "LXDE", "PANTHEON", "DEEPIN")
    val desktop = (System.getenv("XDG_CURRENT_DESKTOP") ?: "").uppercase()
    runCatching {
        // Because runCatching is inline, this return leaves linuxWindow entirely when the toolkit
        // isn't XToolkit.
        val tk = Toolkit.getDefaultToolkit(); if (tk.javaClass.name != "sun.awt.X11.XToolkit") return
        val f = tk.javaClass.getDeclaredField("awtAppClassName"); f.isAccessible = true; f.set(null, "ink-music-ink_music")
        val wayland = System.getenv("XDG_SESSION_TYPE") == "wayland" || System.getenv("WAYLAND_DISPLAY") != null
        if (desktop.isNotEmpty()) { val g = Class.forName("sun.awt.X11.XWM").getDeclaredField("awtWMNonReparenting"); g.isAccessible = true
            // "ubuntu:GNOME" matches a listed desktop and sets 0. KDE on Wayland, or an unlisted
            // desktop such as "SWAY", sets 1. An empty desktop leaves the field unchanged.
            g.setInt(null, if (framed.any { desktop.contains(it) } && !(desktop.contains("KDE") && wayland)) 0 else 1) }
    }
}
