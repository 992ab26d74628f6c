/*
 * The switch starts from whether the file exists; set updates the flow, then creates or deletes
 * the file, ignoring failures.
 */
package app.ink.music

import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Whether only the songs are shown. The file's presence is the switch.
 */
object SongsOnly {
    private val file = java.io.File(Home.dir, "songs-only")
    val on = MutableStateFlow(file.exists())
    fun set(v: Boolean) {
        on.value = v
        runCatching { if (v) file.writeText("") else file.delete() }
    }
}
