/*
 * Shows one song list picked by id: loved songs, offline kept songs, a local "here:" list or a
 * server playlist. The songs load asynchronously and are passed, with the search text and covers,
 * to listPageContent, which fills the lazy column. While the page is shown, local lists turn on
 * inkMode and all other lists turn on pageScroll.
 */
package app.ink.music

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun ListPage(id: String, name: String, open: (Page) -> Unit, onClose: () -> Unit) {
    val covers by ListCovers.on.collectAsState()
    val loved = lovedSongs()
    val keptNow by Offline.kept.collectAsState()
    val here by HereLists.all.collectAsState()   // a key below, so changes to the local lists reload the songs
    // Starts as null until the load finishes, and reloads whenever the id, loved songs, kept songs
    // or local lists change.
    val songs = produceState<List<Song>?>(null, id, loved, keptNow, here) {
        value = when {
            id == "~loved" -> loved
            id == "ink:kept" -> Offline.songs()
            // A "here:" id with no matching local list yields an empty list rather than null.
            id.startsWith("here:") -> HereLists.of(id)?.songs.orEmpty()
            else -> Server.playlist(id)
        }
    }
    val find = remember { mutableStateOf("") }
    val list = pageList()
    val mine = id.startsWith("here:")
    // Keyed by id, so the old page switches its flag off in onDispose before the new page switches
    // its own on.
    DisposableEffect(id) {
        if (mine) inkMode(true) else pageScroll(true)
        onDispose { if (mine) inkMode(false) else pageScroll(false) }
    }

    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Close(onClose)
        LazyColumn(
            feather(Modifier.fillMaxSize(), list),
            list,
            contentPadding = PaddingValues(start = SIDE, top = 14.dp, end = SIDE, bottom = 32.dp),
        ) {
            // Passing this lets listPageContent add items straight into this LazyColumn.
            listPageContent(id, name, mine, songs, keptNow, onClose, find, open, covers, this)
        }
    }
}
