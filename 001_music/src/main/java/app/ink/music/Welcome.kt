/*
 * Decides whether the welcome shows from a marker file in Home.dir; finish hides it and writes the
 * markers.
 */
package app.ink.music

import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow

// The first-run welcome, shown until [finish] records that it was seen.
internal object Welcome {
    private val said = File(Home.dir, "welcomed")
    val showing = MutableStateFlow(!said.exists())

    fun finish() {
        showing.value = false
        // If this write fails, the welcome still hides now but shows again on the next launch.
        runCatching { said.writeText("") }
        // Mark the rail pairing hint as already shown too.
        runCatching { File(Home.dir, "rail-pair-shown").writeText("") }
        // Stop any account sign-in that is still running.
        TubeAccount.stop()
    }
}
