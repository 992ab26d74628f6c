/*
 * Callback that clears the stored menu position by setting the state to null.
 */
package app.ink.music

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

private class ArtistPageMenuReset(
    private val menuAt: MutableState<Offset?>
) : () -> Unit {

    override fun invoke() {
        menuAt.value = null
    }
}
