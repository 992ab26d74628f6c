/*
 * Turns a setlist into playback and clears the finding flag once matching ends.
 */
package app.ink.music

import androidx.compose.runtime.MutableState

/** Matches the setlist's songs through the import matcher and plays what was found, distinct by id. */
internal suspend fun playHeard(heard: Setlists.Heard, name: String, finding: MutableState<Boolean>) {
    // A failed match counts as no matches; songs without a cover credit are searched under the
    // artist's name.
    val found = runCatching {
        Import.match(heard.songs.map { SpotifyLibrary.Said(it.title, it.cover ?: name, "", 0L) })
    }.getOrDefault(emptyList()).filterNotNull()
    if (found.isNotEmpty()) Player.play(found.distinctBy { it.id }, 0)
    finding.value = false
}
