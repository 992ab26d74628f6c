/*
 * Holds the lists' Covers switch as a state flow. set also saves the look file, while put only
 * changes the value.
 */
package app.ink.music

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

// The Covers switch of the lists — saved with the look file.
object ListCovers {
    private val _on = MutableStateFlow(false)
    val on: StateFlow<Boolean> = _on

    fun set(on: Boolean) { _on.value = on; LookFile.save() }

    // sets the value without saving it
    internal fun put(on: Boolean) { _on.value = on }
}
