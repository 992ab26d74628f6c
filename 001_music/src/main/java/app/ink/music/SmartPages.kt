/*
 * Builds, inside Compose, the songs a smart playlist shows. smartPool merges the library with
 * extra tube songs, and smartSongs filters that pool by the list's rules on a background
 * dispatcher, rerunning whenever the pool or any collected state changes.
 */
package app.ink.music

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The songs a smart playlist draws from: the library, then the liked and loved tube songs and the
 * kept tube songs that aren't in it, each only once.
 */
@Composable
private fun smartPool(): List<Song> {
    val songs by Library.songs.collectAsState()
    val liked by TubeAccount.liked.collectAsState()
    val lovedTube by Loved.tube.collectAsState()
    val keptIds by Offline.kept.collectAsState()
    // Rereads the kept songs whenever the kept ids or the library change.
    val kept = remember(keptIds, songs) { Offline.songs() }
    return remember(songs, liked, lovedTube, kept) {
        val seen = songs.mapTo(HashSet()) { it.id }
        // Library order comes first. distinctBy keeps the first copy, so liked [a, b] plus loved
        // [b] adds a, b once.
        songs + (liked + lovedTube + kept.filter { it.tube }).filter { it.id !in seen }.distinctBy { it.id }
    }
}

/**
 * The songs of the pool that match [l], computed off the main thread; empty when there is no list.
 */
@Composable
private fun smartSongs(l: SmartLists.SmartList?): List<Song> {
    val pool = smartPool()
    val heard by Listened.now.collectAsState()
    val loved by Loved.ids.collectAsState()
    val kept by Offline.kept.collectAsState()
    val cfg by GenrePicks.tagged.collectAsState()
    // Starts empty until matching finishes; any key change cancels and restarts the work.
    return produceState(emptyList<Song>(), l, pool, heard, loved, kept, cfg) {
        value = if (l == null) emptyList()
        else withContext(Dispatchers.Default) { SmartLists.matching(pool, l, heard, loved, kept) }
    }.value
}
