/*
 * Collects each list source as Compose state, resolves kept song ids to songs, and hands
 * everything to listsTilesContent, which adds the tiles to one lazy grid; any source change
 * recomposes it.
 */
package app.ink.music

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// The grid of list tiles, built from the server playlists, liked songs, kept
// (offline) songs, tube playlists, hidden, followed and here lists.
@Composable
private fun ListsTiles(open: (Page) -> Unit) {
    val lists by Server.playlists.collectAsState()
    val loved = lovedSongs()
    val keptIds by Offline.kept.collectAsState()
    // resolve the kept ids to real songs, refreshed whenever the kept set changes
    val kept by produceState(initialValue = emptyList<Song>(), keptIds) {
        // Until this first returns, kept stays the empty initial list, so tiles can briefly show
        // no kept songs while keptIds is not empty.
        value = Offline.songs()
    }
    val tubeLists by TubeAccount.playlists.collectAsState()
    val hiddenIds by HiddenLists.ids.collectAsState()
    val shownHidden by HiddenLists.shown.collectAsState()
    val followed by FollowedLists.lists.collectAsState()
    val here by HereLists.all.collectAsState()
    // The same state goes to both feather and the grid, so both see one scroll position.
    val grid = pageGrid()
    // Adaptive fits as many columns of at least 176dp as fit: with 600dp usable and 20dp spacing,
    // (600+20)/(176+20) gives 3 columns.
    LazyVerticalGrid(
        GridCells.Adaptive(176.dp), Modifier.fillMaxSize()
            .feather(grid), grid,
        contentPadding = PaddingValues(start = SIDE, top = 14.dp, end = SIDE, bottom = 32.dp),
        verticalArrangement = Arrangement.spacedBy(24.dp),
        horizontalArrangement = Arrangement.spacedBy(20.dp),
    ) {
        // Passing this hands the grid's scope to the helper, which adds the items.
        listsTilesContent(loved, open, keptIds, kept, here,
            lists, followed,
            tubeLists, hiddenIds, shownHidden, this)
    }
}
