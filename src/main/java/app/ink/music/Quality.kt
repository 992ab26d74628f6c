/*
 * Loads the setting once into a flow; set updates the flow, then writes or deletes the file,
 * ignoring disk errors.
 */
package app.ink.music

import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow

// the chosen playback quality, kept in a file under Home.dir. original is the
// default and is stored by deleting the file
object Quality {
    const val ORIGINAL = 0
    const val HIGH = 1
    const val SAVER = 2
    val WORDS = listOf("original", "high", "data saver")

    private val file get() = File(Home.dir, "quality")
    /**
     * A bad or missing file gives original, and 7 is clamped to saver.
     */
    val chosen = MutableStateFlow(runCatching { file.readText().trim().toInt() }.getOrDefault(ORIGINAL).coerceIn(0, 2))
    fun set(q: Int) { chosen.value = q; runCatching { if (q == ORIGINAL) file.delete() else file.writeText(q.toString()) } }
}
