/*
 * Holds the chosen cover print as observable state, starting at TILES.
 */
package app.ink.music

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** The cover print currently on. */
object CoverPrint {
    private val _on: MutableStateFlow<Print> = MutableStateFlow(Print.TILES)
    val on: StateFlow<Print> = _on

    fun set(print: Print) {
        _on.value = print
        // The save runs after the new value is set; put skips this step.
        LookFile.save()
    }

    /** Sets the print without saving it. */
    internal fun put(print: Print) {
        _on.value = print
    }
}
