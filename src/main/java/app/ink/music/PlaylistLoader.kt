/*
 * Reads the playlists for a pass on the IO dispatcher and exposes them as Compose state, starting
 * the read over whenever pass changes.
 */
package app.ink.music

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Loads all of their playlists for this pass; null while loading or when the read failed. */
@Composable
private fun PlaylistLoader(pass: SpotifyCanvas.Pass): List<SpotifyLibrary.Theirs>? {
    val theirs by
        produceState<List<SpotifyLibrary.Theirs>?>(null, pass) {
            value =
                withContext(Dispatchers.IO) {
                    // Any exception from the read becomes null, which looks the same as still
                    // loading.
                    runCatching { SpotifyLibrary.playlists(pass) }.getOrNull()
                }
        }
    return theirs
}
