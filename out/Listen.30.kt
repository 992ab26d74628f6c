/*
 * Builds the scrolling content of a playlists page and the row used for each list in it.
 * listsColumn puts cascadingBody inside cascading, and cascadingBody adds rows in a fixed order:
 * its inputs are State holders read while the rows are built. ListTile turns a title, a subtitle
 * and groups of actions into a CollectionTile with one menu. When rename is given, picking rename
 * in that menu sets a saved renaming flag, which opens a name dialog; that flag also stops taps
 * from opening the list while the dialog is up.
 */
package app.ink.music

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material.AlertDialog
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.material.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight

/** The page's lazy column content, laid out as one cascading column. */
private fun LazyListScope.listsColumn(
    loved: List<Video>, open: (Page) -> Unit, keptIds: State<Set<String>>,
    hereLists: State<List<HereLists.Mine>>,
    lists: State<List<Server.Playlist>>, account: State<Activity.Account?>,
    followedNow: State<List<TubeAlbum>>,
    tubeNow: State<List<TubeAlbum>>,
    hiddenNow: State<Set<String>>,
    hiddenShown: State<Boolean>,
) {
    cascading {
        cascadingBody(loved, open, keptIds, hereLists, lists, account, followedNow, tubeNow, hiddenNow, hiddenShown)
    }
}

/** The items of the cascading column. */
private fun LazyListScope.cascadingBody(
    loved: List<Video>, open: (Page) -> Unit, keptIds: State<Set<String>>,
    hereLists: State<List<HereLists.Mine>>,
    lists: State<List<Server.Playlist>>, account: State<Activity.Account?>,
    followedNow: State<List<TubeAlbum>>,
    tubeNow: State<List<TubeAlbum>>,
    hiddenNow: State<Set<String>>,
    hiddenShown: State<Boolean>,
) {
    // The new-playlist row always comes first; the loved and kept rows are added only when they
    // have something in them.
    item { newPlaylistItem(open) }
    if (loved.isNotEmpty()) item { lovedItem(loved, open) }
    if (keptIds.value.isNotEmpty()) item { keptItem(open, keptIds) }
    item { hereHeaderItem(open) }
    item { hereListsCaption() }
    item { hereListsHint() }
    // Ids of this machine's lists, in their shown order.
    val order = hereLists.value.map { it.id }
    // Every row gets the full id order along with its own entry.
    items(hereLists.value, key = { hereListKey(it) }) { mine -> hereItem(mine, order, open) }
    item { addListItem(open) }
    // The account prompt shows only when there are no server playlists, so it takes their place.
    if (lists.value.isEmpty()) item { accountPromptItem(account) }
    items(lists.value, key = { playlistKey(it) }) { p -> playlistItem(p, open) }
    // The lists you follow that aren't among your own tube lists
    val followed = followedNow.value.filter { f ->
        tubeNow.value.none { TubeAccount.listId(it) == TubeAccount.listId(f) }
    }
    // A followed list is dropped when its TubeAccount.listId matches any tube list's; followed ids
    // [a, b] with tube ids [b] leave only a, and an empty result adds no caption.
    if (followed.isNotEmpty()) {
        item { Text(s.followedLists, Modifier.padding(spacing.xl, spacing.xl, spacing.xl, spacing.sm), color = ink.soft, fontWeight = FontWeight.Bold, style = typography.caption) }
        items(followed, key = { followedKey(it) }) { a -> followedItem(a, open) }
    }
    val hidden = hiddenNow.value
    // These two filters split the tube lists by the hidden set, so each one lands in exactly one
    // group: tube [x, y] with hidden {y} gives tubeLists [x] and hiddenLists [y].
    val tubeLists = tubeNow.value.filter { TubeAccount.listId(it) !in hidden }
    val hiddenLists = tubeNow.value.filter { TubeAccount.listId(it) in hidden }
    if (tubeLists.isNotEmpty()) {
        item { Text(s.aboutSyncedPlaylists, Modifier.padding(spacing.xl, spacing.xl, spacing.xl, spacing.sm), color = ink.soft, fontWeight = FontWeight.Bold, style = typography.caption) }
        items(tubeLists, key = { tubeKey(it) }) { a -> tubeItem(a, open) }
    }
    if (hiddenLists.isNotEmpty()) {
        // The header shows whenever hidden lists exist, but their rows below appear only while
        // hiddenShown is true.
        item { hiddenHeaderItem(hiddenLists, hiddenShown) }
    }
    if (hiddenShown.value) items(hiddenLists, key = { hiddenKey(it) }) { a -> hiddenItem(a, open) }
}

@Composable
private fun ListTile(
    title: String, subtitle: String, onClick: () -> Unit, listId: String? = null, hidden: Boolean = false,
    cover: String? = null, tiles: List<String> = emptyList(),
    more: List<List<Pair<String, () -> Unit>>> = emptyList(),
    rename: ((String) -> Unit)? = null,
) {
    // rememberSaveable keeps an open rename dialog open across activity recreation.
    var renaming by rememberSaveable { mutableStateOf(false) }
    // One menu for all of a list's actions: open, rename when the list can be renamed,
    // then the caller's own groups of actions.
    CollectionTile(
        title = title, subtitle = subtitle, cover = cover, tiles = tiles, icon = "list",
        onClick = { if (!renaming) onClick() }, listId = listId, hidden = hidden,
        more = {
            listOf(listOf("open" to onClick) + listOfNotNull(if (rename != null) "rename" to { renaming = true } else null)) + more
        },
    )
    // Inline name editor while renaming.
    if (renaming && rename != null) {
        // The draft starts from the current title each time the dialog opens, and it is dropped
        // when the dialog closes.
        var name by remember { mutableStateOf(title) }
        // done hands the draft to the caller and then closes the dialog.
        val done: (String) -> Unit = { rename(it); renaming = false }
        // Cancelling or dismissing only closes the dialog and never calls rename.
        AlertDialog(
            onDismissRequest = { renaming = false },
            confirmButton = { TextButton({ done(name) }) { Text(s.ok) } },
            dismissButton = { TextButton({ renaming = false }) { Text(s.cancel) } },
            title = { Text(s.rename) },
            text = { TextField(name, { name = it }, singleLine = true) },
        )
    }
}
