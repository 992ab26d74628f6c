/*
 * Offset callback that writes into shared Compose state, so readers of menuAt recompose;
 * ArtistPageMenuReset does the opposite by setting null.
 */
package app.ink.music

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

// Stores the position at which the context menu was requested.
private class ArtistPageMenuOffsetSetter(
    private val menuAt: MutableState<Offset?>
) : (Offset) -> Unit {

    override fun invoke(offset: Offset) {
        menuAt.value = offset
    }
}
