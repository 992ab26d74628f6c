/*
 * Runs a page-building step, stores the result under key, and links it if a spotify id is given.
 * It resets making once make returns.
 */
package app.ink.music

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap

// stores what make produced under key, links it to the spotify list if there is one, then clears making
suspend fun placeMade(
    make: suspend () -> Pair<String, Page>?, made: SnapshotStateMap<String, Pair<String, Page>>,
    key: String, spotify: String?, name: String, songs: List<SpotifyLibrary.Said>,
    making: MutableState<String?>,
) {
    // A null result skips storing and linking but still reaches the reset.
    make()?.let {
        made[key] = it
        // The link receives the pair's first element together with key.
        if (spotify != null) InStep.link(spotify, name, key, it.first, songs)
    }
    making.value = null
}
