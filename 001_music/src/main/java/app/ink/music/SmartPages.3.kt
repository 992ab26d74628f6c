/*
 * Renders one smart list as a page by watching the shared smart lists and stacking a close control
 * above a scrolling song column.
 */
package app.ink.music

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Page for one smart list: picks the list with the given id from the live smart lists
// and shows its songs, or only the close control when the list is gone.
@Composable
fun SmartPage(id: String, open: (Page) -> Unit, onClose: () -> Unit) {
    // Collecting as state recomposes the page on every new emission, so a removed list drops to
    // the close-only view.
    val all by Smart.lists.collectAsState()
    // If ids repeat, the first match wins; no match gives null.
    val l = all.firstOrNull { it.id == id }
    val songs = smartSongs(l)
    if (l == null) {
        Close(onClose)
        return
    }
    // The same list state is given to both feather and the LazyColumn.
    val list = pageList()
    Column(Modifier.fillMaxSize()) {
        Close(onClose)
        LazyColumn(
            modifier = feather(Modifier.fillMaxSize(), list),
            state = list,
            contentPadding = PaddingValues(start = SIDE, top = 6.dp, end = SIDE, bottom = 32.dp),
        ) { smartPageItems(songs, l, open, this) }
    }
}
