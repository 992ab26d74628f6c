/*
 * Helpers for the listen page: the finish and cancel steps of a rename field, which share one flag
 * so that only one of them acts, a free default name for a new list, the title and artist pair
 * shown for each kind of row, and the routes that open a pick.
 */
package app.ink.music

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.text.input.TextFieldValue
import kotlinx.coroutines.CoroutineScope

/**
 * A trimmed name that is empty or equal to the old one counts as a cancel, so " Road " renaming
 * "Road" calls onCancel.
 */
private fun renameFieldDone(
    name: String,
    onCancel: () -> Unit,
    onDone: (String) -> Unit,
    over: MutableState<Boolean>,
    value: MutableState<TextFieldValue>,
) {
    // only the first of done or cancel takes effect
    if (over.value) return
    over.value = true
    val n = value.value.text.trim()
    if (n.isNotEmpty() && n != name) onDone(n) else onCancel()
}

/**
 * This checks and sets the same over flag as renameFieldDone, so a cancel that comes after done is
 * ignored.
 */
private fun renameFieldCancel(onCancel: () -> Unit, over: MutableState<Boolean>) {
    if (over.value) return
    over.value = true
    onCancel()
}

// the first of "new list", "new list 2", ... that no list here is named yet
private fun listsPageFresh(hereLists: State<List<HereLists.Mine>>): String {
    // With "new list" and "new list 2" taken, this returns "new list 3"; it tries at most one more
    // name than there are lists.
    var n = 1
    while (true) {
        val name = if (n == 1) "new list" else "new list $n"
        if (hereLists.value.none { it.name == name }) return name
        n++
    }
}

private fun albumId(album: Album): String = album.id

// title and artist pairs for the listen page's rows
private fun mixLine(mix: Mixes.Mix): Pair<String, String> = "" to mix.name

private fun songLine(song: Song): Pair<String, String> = song.title to song.artist

private fun tubeAlbumLine(album: TubeAlbum): Pair<String, String> = album.title to album.artist

private fun shownLine(shown: Picks.Shown): Pair<String, String> = shown.pick.title to shown.pick.artist

private fun pickLine(pick: Curation.Pick): Pair<String, String> = pick.title to pick.artist

private fun freshLine(fresh: Discover.New): Pair<String, String> = "" to fresh.artist.name

private fun openShown(shown: Picks.Shown, mixScope: CoroutineScope, open: (Page) -> Unit) {
    listenPageOpenPick(mixScope, open, shown)
}

private fun openPlaced(placed: ForYou.Placed, mixScope: CoroutineScope, open: (Page) -> Unit) {
    // placed.item must be a Picks.Shown, or the cast throws a ClassCastException.
    listenPageOpenPick(mixScope, open, placed.item as Picks.Shown)
}

@Composable
private fun LazyItemScope.UpdateItem(u: Update) {
    UpdateCard(u)
}
