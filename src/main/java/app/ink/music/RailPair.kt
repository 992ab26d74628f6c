/*
 * Two flags, each backed by a marker file in Home.dir that is read when the object is first used.
 */
package app.ink.music

import kotlinx.coroutines.flow.MutableStateFlow

// маленькое глобальное состояние: файлы-маркеры в Home.dir, переживают рестарт.
object RailPair {
    private val away = java.io.File(Home.dir, "rail-pair-away")
    private val shownOnce = java.io.File(Home.dir, "rail-pair-shown")
    val hidden = MutableStateFlow(away.exists())
    /**
     * Sets the flow and the marker, then calls TubeAccount.stop(); no call here clears hidden.
     */
    fun putAway() {
        hidden.value = true
        runCatching { away.writeText("") }
        TubeAccount.stop()
    }
    /** первый ли раз показываем; при первом вызове ставит файл-маркер */
    fun first(): Boolean = if (shownOnce.exists()) false else true.also { runCatching { shownOnce.writeText("") } }
}
