/*
 * Builds the listening page's grid of list tiles and holds small helpers for grid keys, drop
 * targeting and two-tap deletion. listsTilesGrid reads each State's current value as it emits
 * items, so sections appear in a fixed order: view header, optional loved and kept shortcuts,
 * year, own mixes, new header, server playlists, followed albums, visible YouTube lists, then
 * hidden lists behind their header.
 */
package app.ink.music

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier

private fun LazyGridScope.listsTilesGrid(
    loved: List<Key>, kept: State<List<Tube>>, keptIds: State<Set<String>>,
    lists: State<List<Server.Playlist>>, here: State<List<HereLists.Mine>>,
    tubeLists: State<List<TubeAlbum>>, followed: State<List<TubeAlbum>>,
    hiddenIds: State<Set<String>>, shownHidden: State<Boolean>, open: (Page) -> Unit
) {
    // View sits up top with its own span.
    item(key = "view", span = { headerSpan() }) { viewItem(open) }
    // Liked-history shortcut, shown only when something is loved.
    if (loved.isNotEmpty()) item(key = "loved") { lovedItem(loved, open) }
    // the yearly recap
    item(key = "year") { yearItem(open) }
    // Kept shortcut, shown only when something is kept.
    if (keptIds.value.isNotEmpty()) item(key = "kept") { keptItem(open, keptIds, kept) }
    // your own mixes
    val hereLists = here.value
    // Each section's key helper adds its own prefix, so keys stay unique across sections and apart
    // from the plain string keys of single items.
    items(hereLists, key = { hereKey(it) }) { mine ->
        MineTile(mine, Modifier.fillMaxWidth(), onOpen = { open(MinePage(mine.id)) })
    }
    item(key = "new", span = { newHeaderSpan() }) { newItem(open) }
    // your server playlists
    val playlistNow = lists.value
    items(playlistNow, key = { playlistKey(it) }) { playlist ->
        PlaylistTile(playlist, Modifier.fillMaxWidth(), open)
    }
    // Albums and playlists you follow, skipping any already among the YouTube lists.
    val visibleFollowed = followed.value
        .filter { follow -> tubeLists.value.none { TubeAccount.listId(it) == TubeAccount.listId(follow) } }
    // A followed album whose listId matches any YouTube list is dropped here, so it shows once, in
    // the YouTube section; the check scans every YouTube list for each followed album.
    items(visibleFollowed, key = { followedAlbumKey(it) }) { album ->
        TubeAlbumTile(album, Modifier.fillMaxWidth(), isHidden = false,
            open = open,
            onHide = { TubeAccount.hide(TubeAccount.listId(album)) })
    }
    // YouTube lists that aren't hidden.
    val visibleTubeLists = tubeLists.value
        .filter { TubeAccount.listId(it) !in hiddenIds.value }
    items(visibleTubeLists, key = { visibleAlbumKey(it) }) { album ->
        TubeAlbumTile(album, Modifier.fillMaxWidth(), isHidden = false,
            open = open,
            onHide = { TubeAccount.hide(TubeAccount.listId(album)) })
    }
    // Hidden lists get a header and are listed only while shown.
    val hiddenTubeLists = tubeLists.value
        .filter { TubeAccount.listId(it) in hiddenIds.value }
    // The header appears whenever any list is hidden, even while shownHidden is false, and gets
    // the toggle state so it can reveal them.
    if (hiddenTubeLists.isNotEmpty()) {
        item(key = "hidden", span = { hiddenHeaderSpan() }) {
            hiddenHeaderItem(hiddenTubeLists, shownHidden)
        }
    }
    // Hidden tiles get an empty onHide, since they are already hidden.
    if (shownHidden.value) {
        items(hiddenTubeLists, key = { hiddenAlbumKey(it) }) { album ->
            TubeAlbumTile(album, Modifier.fillMaxWidth(), isHidden = true,
                open = open, onHide = {})
        }
    }
}

/**
 * A mix tied to a tube item is keyed by that item's id, otherwise by its own id, e.g.
 * "here-tube-x" versus "here-x".
 */
private fun hereKey(mine: HereLists.Mine): Any = mine.tube?.let { "here-tube-${it.id}" } ?: "here-${mine.id}"
private fun playlistKey(playlist: Server.Playlist): Any = "pl-${playlist.id}"
private fun followedAlbumKey(album: TubeAlbum): Any = "follow-${TubeAccount.listId(album)}"
private fun visibleAlbumKey(album: TubeAlbum): Any = "tube-${TubeAccount.listId(album)}"
private fun hiddenAlbumKey(album: TubeAlbum): Any = "hidden-${TubeAccount.listId(album)}"

/** Points Dropped at this list while the page is shown, if it is one of ours. */
private fun mineDisposable(mine: Boolean, id: String, scope: DisposableEffectScope): DisposableEffectResult {
    scope.apply {
        if (mine) Dropped.setInto(id)
        // Runs when the effect leaves composition and calls leave for every id, including ones
        // that were never set because mine was false.
        return onDispose { Dropped.leave(id) }
    }
}

/** The second tap is the "sure?" — the first only arms the button. */
private fun onSureClick(id: String, onClose: () -> Unit, sure: MutableState<Boolean>) {
    // The first tap only sets sure and returns, so nothing is deleted until a second tap.
    if (!sure.value) {
        sure.value = true
        return
    }
    // The list is deleted before onClose runs, and sure is left true.
    HereLists.delete(id)
    onClose()
}
