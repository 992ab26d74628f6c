/*
 * Turns the boolean outcome of linking an existing page into a message held in state.
 */
package app.ink.music

import androidx.compose.runtime.MutableState

// links an existing page to the list; said is cleared on success, or holds the message on failure
suspend fun linkInStep(
    theirs: SpotifyLibrary.Theirs, where: String, target: String,
    said: MutableState<String?>,
) {
    // A single write covers both outcomes: true clears the message, false sets the retry hint.
    said.value =
        if (InStep.linkExisting(theirs, where, target)) null
        else {
            "spotify didn't say. open ink music on your phone, then try again"
        }
}
