/*
 * finds a tracklist track's song on the IO dispatcher and queues it next, then reports the result
 * keyed by position.
 */
package app.ink.music

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// resolve a tracklist track to a playable song and play it next.
suspend fun playTracklistSong(n: Int, t: SetTracks.Track, said: MutableState<Pair<Int, String>?>) {
    val song = withContext(Dispatchers.IO) { findTrackSong(t) }
    // said pairs n with the outcome text.
    if (song != null) { Player.playNext(song); said.value = n to "next" }
    else said.value = n to "not found"
}
