/*
 * Renders one own-list tile in a lazy grid: it builds the subtitle and the remembered menu
 * actions, then hands them to ListTile.
 */
package app.ink.music

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

class ListsTilesItemContent(
    private val items: List<@kotlin.UnsafeVariance ListItem>,
    private val open: (Page) -> Unit,
) : @Composable (LazyGridItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyGridItemScope, index: Int) {
        // The item at this index must be a HereLists.Mine, because any other kind throws
        // ClassCastException.
        val m = items[index] as HereLists.Mine
        // the own list seen as a playlist, handed to "duplicate"
        val p = Server.Playlist(m.id, m.name, m.songs.size, true)
        val name = m.name
        // A size of 1 gives "1 song", while 0 or 3 give "0 songs" or "3 songs".
        val s = "${m.songs.size} ${if (m.songs.size == 1) "song" else "songs"}"
        // Each action is remembered against its keys, so the same lambda survives recomposition
        // until open or m changes.
        val openList = remember(open, m) { openMine(open, m) }
        val play = remember(m) { playMine(m) }
        val shuffle = remember(m) { shuffleMine(m) }
        val duplicate = remember(p) { duplicateMine(p) }
        val save = remember(m) { saveMine(m) }
        val delete = remember(m) { deleteMine(m) }
        // These rows of label-action pairs are passed to ListTile in this order.
        val lists = listOf(
            listOf("play" to play, "shuffle" to shuffle),
            listOf("duplicate" to duplicate, "save as .inkmusic" to save),
            listOf("delete list" to delete),
        )
        val rename = remember(m) { renameMine(m) }
        ListTile(name, s, openList, lists, rename, mineContent(m))
    }
}
