/*
 * Holds the current background look as observable state: set() updates and saves it, and put()
 * only updates it.
 */
package app.ink.music

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

// The current background look.

object Looks {
    private val _on = MutableStateFlow(Look.PLAIN)
    val on: StateFlow<Look> = _on
    fun set(look: Look) { _on.value = look; LookFile.save() }

    /** Load a saved look without saving it again. */
    internal fun put(look: Look) { _on.value = look }
}
