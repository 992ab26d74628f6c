/*
 * Sets menuAt to null when called, as the callback that dismisses the grid's menu.
 */
package app.ink.music

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

private class SongGridMenuDismiss(
    private val menuAt: MutableState<Offset?>,
) : () -> Unit {
    override fun invoke() {
        menuAt.value = null
    }
}
