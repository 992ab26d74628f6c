/*
 * each function adds one listen-page shelf to a lazy list, reading its State through an accessor
 * and taking an open callback that receives the Page to go to.
 */
package app.ink.music

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.State

// The listen page's mixtape, because-you-loved, new-to-you, newest and playlist shelves.
private fun LazyListScope.mixtapes(mixtapes: State<List<Pair<Song, String>>>) {
    // an empty list adds no item at all, so no header sits above a blank shelf.
    if (mixtapesOf(mixtapes).isEmpty()) return
    item(key = "nts") { Column {
        Section("NTS MIXTAPES", "endless, themed, from nts")
        Shelf { mixtapeShelfItems(mixtapes, this) }
    } }
}

// the shelves — because you loved, and the server talking.
// they show nothing until they have something
private fun LazyListScope.becauseYouLoved(because: State<Pair<Song, List<Song>>?>, open: (Page) -> Unit) {
    if (becauseOf(because) != null) item { BecauseYouLoved(open) }
}

private fun LazyListScope.newToYouItem(open: (Page) -> Unit) {
    item { NewToYou(open) }
}

/**
 * hands the newest albums and their header text to records, which builds the shelf.
 */
private fun LazyListScope.newest(newest: State<List<Album>>, open: (Page) -> Unit) =
    records("new on your server", "the newest there", newestOf(newest), open)

private fun LazyListScope.lists(lists: State<List<Server.Playlist>>, open: (Page) -> Unit) {
    if (playlistsOf(lists).isEmpty()) return
    item { Column {
        Section("YOUR LISTS", "on your server")
        // only the first eight playlists get rows, and tapping one opens its list by id and name.
        playlistsOf(lists).take(8).forEach {
            ListRow(it, onClick = { open(Page.List(it.id, it.name)) })
        }
    } }
}
