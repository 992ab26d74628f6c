/*
 * looks a track up off the main thread, queues it to play next, and reports the outcome keyed by
 * index.
 */
package app.ink.music

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// resolve a sleeved track to a playable song and slot it next in the queue.
suspend fun playSleeveSong(i: Int, t: SetTracks.Track, said: MutableState<Pair<Int, String>?>) {
    // the lookup runs on the IO dispatcher.
    val song = withContext(Dispatchers.IO) { findTrackSong(t) }
    // said gets i with "next" or "not found".
    if (song != null) { Player.playNext(song); said.value = i to "next" }
    else said.value = i to "not found"
}
