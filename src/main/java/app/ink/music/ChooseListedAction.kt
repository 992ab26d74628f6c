/*
 * Builds a click callback that stores the given listed entry as chosen.
 */
package app.ink.music

import androidx.compose.runtime.MutableState

private fun ChooseListedAction(chosen: MutableState<SpotifyLibrary.Listed?>, l: SpotifyLibrary.Listed): () -> Unit = {
    chosen.value = l
}
