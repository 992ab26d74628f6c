/*
 * Reads the local-only marker file once; choose updates the watchable flag and the file, but on
 * keeps its start value until the next start.
 */
package app.ink.music

import java.io.File

/**
 * The local desk's switch, read once at start.
 */
object Local {

    private val file = File(Home.dir, "local-only")
    val on = file.exists()
    /** The same switch, watchable. */
    val wanted = kotlinx.coroutines.flow.MutableStateFlow(on)

    fun choose(to: Boolean) {
        wanted.value = to
        runCatching { if (to) file.writeText("") else file.delete() }
        if (to) Places.hideOnline()
    }
}
