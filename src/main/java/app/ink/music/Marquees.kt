/*
 * Holds the marquee on/off flag. set also saves it through LookFile, while put only updates the
 * value.
 */
package app.ink.music

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

object Marquees {
    private val _on = MutableStateFlow(true)
    val on: StateFlow<Boolean> = _on
    fun set(on: Boolean) { _on.value = on; LookFile.save() }
    internal fun put(on: Boolean) { _on.value = on }
}
