/*
 * Exposes the private-listening flag, seeded from whether the marker file exists. `set()` updates
 * the flow, then writes or deletes the file, ignoring errors.
 */
package app.ink.music

import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow

// Private listening flag, persisted as a marker file so it survives restarts.
object Private {
    private val file = File(Home.dir, "private-listening")
    val on = MutableStateFlow(file.exists())

    fun set(to: Boolean) {
        on.value = to
        runCatching { if (to) file.writeText("") else file.delete() }
    }
}
