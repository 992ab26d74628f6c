/*
 * Small composable rows and key helpers for a playlist listing: rows for the loved list, the list
 * kept on this computer, smart rows, a new-list entry, an empty-state notice and a hidden-lists
 * toggle. Every row takes an open callback that navigates to a Page. Click lambdas sit in remember
 * keyed on that callback, so a new lambda is built only when the callback changes.
 */
package app.ink.music

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
private fun viewItem(open: (Page) -> Unit) {
    ListsView(open)
}

@Composable
private fun lovedItem(loved: List<*>, open: (Page) -> Unit) {
    // The row's count is loved.size, and a click opens Page.List with the id "~loved".
    ListRow(
        Server.Playlist("~loved", "loved", loved.size, true), null, null,
        remember(open) { { open(Page.List("~loved", "loved")) } }
    ) }

@Composable
private fun keptItem(open: (Page) -> Unit, keptIds: State<Set<String>>) {
    ListRow(
        Server.Playlist("ink:kept", "kept on this computer", listsKeptIds(keptIds).size, true), null, null,
        remember(open) { { open(Page.List("ink:kept", "kept on this computer")) } }
    ) }

@Composable
private fun smartRowsItem(open: (Page) -> Unit) {
    SmartRows(open)
}

private fun mineId(it: HereLists.Mine) = it.id

/**
 * The new list starts with no entries and is opened with the id and name that make returns.
 */
private fun createList(open: (Page) -> Unit, name: String) {
    val m = HereLists.make(name, emptyList())
    open(Page.List(m.id, m.name))
}

@Composable
private fun newListItem(open: (Page) -> Unit) {
    NewList(remember(open) { { name: String -> createList(open, name) } })
}

@Composable
private fun emptyNotice(account: State<Server.Account?>) {
    BasicText(
        if (listsAccount(account) == null) "your server's playlists show here once you're signed in to it"
        else "no playlists on your server yet",
        style = pixel(12.sp, Ink.mid)
    ) }

private fun playlistId(it: Server.Playlist) = it.id

/**
 * The "f" and "h" prefixes keep keys distinct for the same url; for example, url "x" gives "fx"
 * here and "hx" in albumKeyH.
 */
private fun albumKeyF(it: TubeAlbum) = "f" + it.url

private fun albumUrl(it: TubeAlbum) = it.url

@Composable
private fun hiddenToggleItem(hiddenLists: List<*>, shownHidden: State<Boolean>) {
    Word(
        if (listsShownHidden(shownHidden)) "hide them again" else "${hiddenLists.size} hidden",
        pixel(12.sp, Ink.dim),
        Modifier.padding(vertical = 12.dp), 8.dp,
        remember(shownHidden) { { HiddenLists.shown.value = !listsShownHidden(shownHidden) } }
    )
}

private fun albumKeyH(it: TubeAlbum) = "h" + it.url
