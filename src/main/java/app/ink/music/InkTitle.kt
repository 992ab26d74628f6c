/*
 * Decides once, at first use, whether to replace the window's title bar through the JetBrains
 * Runtime decorations API, combining the OS, a system property, a stored preference and API
 * support into on. apply installs a bar whose height scales with the display factor and remembers
 * that factor. full swaps it for a one-unit bar with hidden controls, then later calls apply again
 * with the remembered factor. bar holds the current custom bar, or null while fullscreen.
 */
package app.ink.music

import java.io.File

// custom title bar through the JBR window decorations API; where the API is missing
// or the user asks for it, the native bar stays
object InkTitle {
    // what the user wants: "ink" wants ours, "windows" wants the OS bar. Stored in a file;
    // missing or unknown = windows on Windows 10, ink elsewhere.
    private val file = File(Home.dir, "title-bar")
    val wanted = run {
        val base = if (System.getProperty("os.name") == "Windows 10") "windows" else "ink"
        runCatching { readText(file).trim() }.getOrNull()
            ?.takeIf { it == "ink" || it == "windows" } ?: base
    }
    // the setting only takes effect at the next start
    fun choose(to: String) { runCatching { writeText(file, to) } }

    // on: Windows, not overridden by the ink.titlebar property, the user wants the ink bar
    // and the decorations API is supported
    val on: Boolean = Home.windows && System.getProperty("ink.titlebar") != "windows" &&
        wanted == "ink" &&
        runCatching { com.jetbrains.JBR.isWindowDecorationsSupported() }.getOrDefault(false)

    /**
     * At k = 1.5 the bar is 51 units tall.
     */
    const val HEIGHT = 34f  // drag strip height @1×; scaled by k

    @Volatile
    var bar: com.jetbrains.WindowDecorations.CustomTitleBar? = null

    // last scale given to apply(); full() reuses it when leaving fullscreen
    @Volatile
    private var scale = 1f

    fun apply(window: java.awt.Window, k: Float) {
        if (!on) return
        // Stored before the fullscreen check, so a factor given while fullscreen is still the one
        // restored afterwards.
        scale = k
        if (Win.full) return  // fullscreen never gets the bar
        // the decorations API takes only frames; other windows keep the normal bar
        val frame = window as? java.awt.Frame ?: return
        runCatching {
            val decorations = com.jetbrains.JBR.getWindowDecorations()
            val title = decorations.createCustomTitleBar()
            title.setHeight(HEIGHT * k)
            title.putProperty("controls.dark", true)
            decorations.setCustomTitleBar(frame, title)
            bar = title
        }.onFailure { Log.d("title bar: $it") }
    }

    // fullscreen switch: hides the bar and its controls, or restores the bar
    fun full(window: java.awt.Window, on: Boolean) {
        // Qualified because the parameter on shadows the property.
        if (!InkTitle.on) return
        val frame = window as? java.awt.Frame ?: return
        if (!on) {
            // apply returns early while Win.full is set, so that flag must be cleared before this
            // call for the bar to come back.
            apply(window, scale)  // back from fullscreen → restore the bar
            return
        }
        runCatching {
            val decorations = com.jetbrains.JBR.getWindowDecorations()
            val title = decorations.createCustomTitleBar()
            title.setHeight(1f)  // a hair-thin bar with hidden controls
            title.putProperty("controls.visible", false)
            decorations.setCustomTitleBar(frame, title)
            bar = null
        }.onFailure { Log.d("title bar: $it") }
    }
}
