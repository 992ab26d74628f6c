/*
 * Click handler that selects a radio kind by writing its key into the shared state.
 */
package app.ink.music

import androidx.compose.runtime.MutableState

internal class InkRadioSelectAction(
    private val k: RadioKind,
    private val kindDelegate: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        kindDelegate.value = k.key
    }
}
