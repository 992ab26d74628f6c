/*
 * Keeps the fold flag in a StateFlow seeded from the marker file's existence; set writes or
 * deletes that file and ignores any file error.
 */
package app.ink.music

import kotlinx.coroutines.flow.MutableStateFlow

/** Фолд левой панели — глобально, как RailPair: файл-маркер в Home.dir. */
object RailFold {
    private val file = java.io.File(Home.dir, "rail-folded")
    val on = MutableStateFlow(file.exists())
    fun set(t: Boolean) {
        on.value = t
        runCatching {
            if (t) file.writeText("") else file.delete()
        }
    }
}
