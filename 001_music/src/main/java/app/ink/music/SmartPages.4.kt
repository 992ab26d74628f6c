/*
 * Builds the editor screen for a smart playlist. It looks up the list being edited in the shared
 * Smart.lists state and keeps the edited fields in remembered state. On each recomposition it
 * rebuilds a draft list from those fields. The draft, its matching songs and the pool's commonest
 * genres go to smartEditContent, which draws the scrolling body below a close control.
 */
package app.ink.music

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.util.UUID

/**
 * Edits the smart playlist with [id], or a new one when no list has that id,
 * and lists the genres of the song pool it can draw from.
 */
@Composable
fun SmartEditPage(id: String?, open: (Page) -> Unit, onClose: () -> Unit) {
    val lists = Smart.lists.collectAsState().value
    // A null or unknown id leaves was null, so the fields start with a blank name, no rules,
    // shuffled order and a limit of 50.
    val was = lists.firstOrNull { it.id == id }

    // The fields are seeded once from was, so later changes to the stored list do not refill them.
    var name by remember { mutableStateOf(was?.name ?: "") }
    var rules by remember { mutableStateOf(was?.rules ?: emptyMap<SmartLists.Kind, String>()) }
    var order by remember { mutableStateOf(was?.order ?: SmartLists.Order.SHUFFLED) }
    var most by remember { mutableStateOf(was?.most ?: 50) }

    // This is remembered so a new list keeps one id across recompositions.
    val newId = remember { UUID.randomUUID().toString() }
    // A blank name is replaced with the default label only in the draft, while the name field
    // stays blank.
    val draft = SmartLists.SmartList(
        was?.id ?: newId, name.ifBlank { "smart playlist" }, rules, order, most,
    )
    val found = smartSongs(draft)
    val pool = smartPool()
    val tagged by GenrePicks.tagged.collectAsState()
    // Recounted when the pool or the tagged count changes: the 12 genres with most songs.
    val commonGenres = remember(pool, tagged) {
        // Genres are matched by artist, so one song counts toward every genre its artist fits.
        Genres.names.map { g -> g to pool.count { s -> Genres.fits(s.artist, g) } }
            .filter { it.second > 0 }.sortedByDescending { it.second }.take(12)
    }
    val ls = pageList()
    Column(
        Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start,
    ) {
        Close(onClose)
        LazyColumn(feather(Modifier.fillMaxSize(), ls), ls, PaddingValues(SIDE, 6.dp, SIDE, 32.dp)) {
            smartEditContent(was, found, name, rules, order, commonGenres, most, draft, open)
        }
    }
}
