/*
 * Keeps a sliding window of recent key names, as long as Eggs.KONAMI, and flips `on` when the
 * window matches.
 */
package app.ink.music

import kotlinx.coroutines.flow.MutableStateFlow

/** Konami-code toggle: `on` flips when the last keys match Eggs.KONAMI. */
object OneBit {
    val on = MutableStateFlow(false)
    private val keys = ArrayDeque<String>()

    fun key(name: String): Boolean {
        keys.addLast(name)
        while (keys.size > Eggs.KONAMI.size) keys.removeFirst()
        if (keys.toList() != Eggs.KONAMI) return false
        // Emptied so the whole sequence must be entered again.
        keys.clear()
        on.value = !on.value
        return true
    }
}
