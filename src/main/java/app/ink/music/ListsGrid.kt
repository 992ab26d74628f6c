/*
 * Holds the grid-layout toggle as a state flow. set updates it and persists through LookFile.save,
 * while put only updates the flow.
 */
package app.ink.music

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Whether Lists tiles lay out as a grid. Persisted via [LookFile] like Look
 * tunables.
 */
object ListsGrid {
    private val _on = MutableStateFlow(false)
    val on: StateFlow<Boolean> = _on

    fun set(on: Boolean) {
        _on.value = on
        LookFile.save()
    }

    /** Writes straight to the flow without going through save(). */
    internal fun put(on: Boolean) { _on.value = on }
}
