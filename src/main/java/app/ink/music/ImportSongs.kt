/*
 * Wraps a library fetch so that any Throwable becomes a null result instead of escaping.
 */
package app.ink.music

import androidx.compose.runtime.MutableState

// reads every song of the list, reporting progress through reading; null if reading fails
suspend fun importSongs(
    theirs: SpotifyLibrary.Theirs, pass: SpotifyCanvas.Pass,
    reading: MutableState<Int?>,
) = try {
    // Each progress value overwrites reading, so observers see only the latest.
    SpotifyLibrary.songs(theirs.id, pass) { reading.value = it }
} catch (_: Throwable) { null }
