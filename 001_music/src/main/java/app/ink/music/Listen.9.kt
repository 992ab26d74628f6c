/*
 * Draws two parts of the lists screen: a row of words that sets a shared grid flag or opens the
 * import page, and a list tile with an action menu. The grid flag lives in ListsGrid and is read
 * as Compose state, so both mode words restyle whenever it changes. The tile keeps a local
 * renaming flag that swaps its face for a name field until a name is committed or cancelled.
 */
package app.ink.music

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Switches the lists between list and grid mode, and links to the import page.
@Composable
private fun ListsView(open: (Page) -> Unit) {
    // The active mode is drawn in Ink.ink and the other in Ink.dim.
    val grid by ListsGrid.on.collectAsState()
    Row(Modifier.padding(bottom = 12.dp), horizontalArrangement = Arrangement.spacedBy(26.dp), verticalAlignment = Alignment.Top) {
        Word("list", pixel(14.sp, if (!grid) Ink.ink else Ink.dim), below = 8.dp) { ListsGrid.set(false) }
        Word("grid", pixel(14.sp, if (grid) Ink.ink else Ink.dim), below = 8.dp) { ListsGrid.set(true) }
        Word("from spotify", pixel(14.sp, Ink.mid), below = 8.dp) { open(Page.Import) }
    }
}

// A list tile with a menu of the things you can do to the list.
@Composable
internal fun ListTile(name: String, said: String, onClick: () -> Unit, more: List<List<Pair<String, () -> Unit>>> = emptyList(),
                      rename: ((String) -> Unit)? = null, art: @Composable () -> Unit) {
    // Renaming unfolds in place; the tile becomes a text well.
    var renaming by remember(name) { mutableStateOf(false) }
    // The menu is a list of sections: the first always holds "open", plus "rename" only when a
    // rename callback exists, and the caller's sections follow in order.
    WithMenu({
        buildList {
            add(buildList {
                add("open" to onClick)
                if (rename != null) add("rename" to { renaming = true })
            })
            addAll(more)
        }
    }) {
        // Checking rename again lets it be called without a null check inside.
        if (renaming && rename != null) {
            Column(Modifier.fillMaxWidth().heightIn(min = 64.dp).padding(horizontal = 4.dp), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Center) {
                // Committing clears the flag after rename runs, and a changed name also resets it
                // through remember(name).
                NameWell(name, { rename(it); renaming = false }, Modifier.padding(horizontal = 4.dp))
                Word("cancel", pixel(12.sp, Ink.dim), below = 10.dp) { renaming = false }
            }
        } else WordFolder(said, art, onClick)
    }
}
