/*
 * Writes a crash report to crash.log from two sources: the thread hook that start() installs, and
 * the window handlers this object creates as a factory. Both hooks call keep(), which skips an
 * exception it has just written and puts the system details ahead of the trace. start() has to be
 * called for background threads to be covered.
 */
package app.ink.music

import androidx.compose.ui.window.DefaultWindowExceptionHandlerFactory
import androidx.compose.ui.window.WindowExceptionHandler
import androidx.compose.ui.window.WindowExceptionHandlerFactory
import java.awt.GraphicsEnvironment
import java.awt.Window
import java.io.File
import java.io.PrintWriter
import java.io.StringWriter
import java.time.OffsetDateTime
import java.util.Locale

// keeps the trace of a crash in a file: from the default uncaught-exception hook (background
// threads included) and from the windows' own handler, which still reports it as before
object Crash : WindowExceptionHandlerFactory {
    val file = File(Home.dir, "crash.log")

    fun start() {
        // Read before it's replaced, so the new hook can hand each crash on to it.
        val before = Thread.getDefaultUncaughtExceptionHandler()
        // kept first, then the handler from before runs as it did
        Thread.setDefaultUncaughtExceptionHandler { t, e ->
            keep(e)
            // With no earlier hook, the trace still reaches stderr.
            if (before != null) before.uncaughtException(t, e) else e.printStackTrace()
        }
    }

    override fun exceptionHandler(window: Window): WindowExceptionHandler {
        val inner = DefaultWindowExceptionHandlerFactory.exceptionHandler(window)
        // The report is written before the window's default handling runs.
        return WindowExceptionHandler { e -> keep(e); inner.onException(e) }
    }

    // the last exception kept, so one that reaches both hooks is written once
    private var last: Throwable? = null

    @Synchronized // the hooks can fire from different threads
    fun keep(e: Throwable) {
        // The check is by identity, so only the very same Throwable object is skipped, not a new
        // one with the same message.
        if (e === last) return
        last = e
        // A failure while building or writing the report is swallowed, so the handlers never throw
        // from here.
        runCatching {
            val trace = StringWriter().also { e.printStackTrace(PrintWriter(it)) }.toString()
            // This property is only set in a packaged build, so runs from source get the fallback
            // text.
            val version = System.getProperty("jpackage.app-version") ?: "from the source"
            // the system, the screens and the chosen size, ahead of the trace
            val buf = StringBuilder()
            buf.append("ink music $version, ${OffsetDateTime.now()}\n")
            buf.append("${System.getProperty("os.name")} ${System.getProperty("os.version")}")
            buf.append(" (${System.getProperty("os.arch")}), Java ${System.getProperty("java.version")}")
            buf.append(", ${Locale.getDefault()}\n")
            buf.append("screens: ${screens()}\n")
            // Null means no size was chosen, shown as "fit".
            buf.append("size: ${Size.chosen.value ?: "fit"}\n\n")
            buf.append(trace)
            writeText(file, buf.toString())
        }
    }

    // every screen's bounds, position and scale; "?" if they can't be read
    private fun screens(): String = runCatching {
        // Each screen reads like "1920x1080 at 0,0 x1.25", and screens are joined with "; ".
        GraphicsEnvironment.getLocalGraphicsEnvironment().screenDevices.joinToString("; ") { d ->
            val c = d.defaultConfiguration
            "${c.bounds.width}x${c.bounds.height} at ${c.bounds.x},${c.bounds.y}" +
                " x${c.defaultTransform.scaleX}"
        }
    }.getOrDefault("?")
}
