/*
 * Keeps two remembered pane settings as state flows: a tucked switch, stored as whether a marker
 * file exists, and the pane width, stored as text.
 */
package app.ink.music

import androidx.compose.ui.unit.dp
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow

// Now tucked: one switch, remembered in a marker file.
object Tuck {
    private val file = File(Home.dir, "now-tucked")

    // the pane's own width, kept apart from the tuck switch and clamped to its bounds on load
    private val wideFile = File(Home.dir, "now-width")
    val width = MutableStateFlow(
        runCatching { readText(wideFile).trim().toFloat().dp }.getOrDefault(NOW).coerceIn(NOW_LEAST, NOW_MOST)
    )
    /**
     * Saves the width in dp as plain text. A failed write is dropped, so the value is simply not
     * persisted.
     */
    fun keepWidth() { runCatching { writeText(wideFile, "${width.value.value}") } }
    val on = MutableStateFlow(file.exists())
    fun set(t: Boolean) {
        on.value = t
        runCatching { if (t) writeText(file, "") else file.delete() }
    }
}
