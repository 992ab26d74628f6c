/*
 * Builds the list page in a lazy column: a header item, a find field for long lists, and one row
 * per song matching the find text; also holds a clipped draw for offline progress and a two-tap
 * remove handler.
 */
package app.ink.music

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.unit.dp

private fun LazyListScope.listPageLazyColumn(
    id: String,
    name: String,
    mine: Boolean,
    songs: State<List<Song>?>,
    keptNow: State<Boolean>,
    onClose: () -> Unit,
    find: androidx.compose.runtime.MutableState<String>,
    open: (Page) -> Unit,
    covers: State<Map<String, String?>>
) = cascading {
    item { listPageItems(id, name, mine, songs, keptNow, onClose) }
    // A null song list counts as empty, giving no song rows and no find line.
    val s = listPageSongs(songs) ?: emptyList()
    // Songs matching the find text, each with its index in the full list.
    val shown = s.withIndex().filter { (_, it) ->
        matches(
            it,
            listPageFind(find)
        )
    }
    // The shown songs without their indices, in list order.
    val order = shown.map { it.value }
    // The find line only appears once the list has more than eight songs.
    if (s.size > 8) item(key = "find") {
        Column(Modifier.padding(bottom = 10.dp)) {
            ListFind(listPageFind(find)) { setListPageFind(find, it) }
            Narrowed(shown.size, s.size, listPageFind(find))
        }
    }
    // Rows keep their index in the full list, so filtering never renumbers them; index 3 with id
    // "a7" gives key "3a7", so a song listed twice gets distinct keys.
    itemsIndexed(
        shown,
        key = { _, (i, x) -> "$i${x.id}" }) { _, (gi, it) ->
        SongRow(gi, it, id, open, order, covers.value[it.id])
    }
}

// Draws only the left `done` fraction of the content.
private fun androidx.compose.ui.graphics.drawscope.ContentDrawScope.drawOfflineProgress(done: Float) = clipRect(right = size.width * done) { drawContent() }

private fun onKeepOfflineClick(keepable: List<Song>, sure: MutableState<Boolean>) {
    // The first tap only arms the confirm flag; the second clears it and removes every keepable
    // song from Offline.
    if (!keepOfflineSure(sure)) setKeepOfflineSure(sure, true) else {
        setKeepOfflineSure(sure, false); Offline.remove(keepable.map { it.id })
    }
}
