/*
 * Creates a here-list from the songs, then always reports true.
 */
package app.ink.music

import androidx.compose.runtime.State
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// makes a new here-list from the songs
suspend fun makeHereList(name: String, songs: List<Song>): Boolean {
    HereLists.make(name, songs)
    return true
}

/*
 * turns the heard tracks into songs off the main thread, then saves them under a name.
 */
// resolve the heard tracks into youtube songs and make a list of them under the given name.
suspend fun makeHereList(name: String, heard: State<List<SetTracks.Track>>) {
    // tracks not found are dropped, so the list may be short or empty.
    val songs = withContext(Dispatchers.IO) { findHeardSongs(heard) }
    HereLists.make(name, songs)
}
