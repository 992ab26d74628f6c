/*
 * Wraps importPagePick in a no-argument callback that captures the scope, the pass and the mutable states,
 * so each playlist t gets its own handler.
 */
package app.ink.music

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import kotlinx.coroutines.CoroutineScope

private fun PickAction(
    scope: CoroutineScope,
    pass: State<SpotifyCanvas.Pass?>,
    reading: MutableState<Int?>,
    said: MutableState<String?>,
    chosen: MutableState<SpotifyLibrary.Listed?>,
    fromSpotify: MutableState<String?>,
    t: SpotifyLibrary.Theirs,
): () -> Unit = {
    importPagePick(t, scope, pass.value, reading, said, chosen, fromSpotify)
}
