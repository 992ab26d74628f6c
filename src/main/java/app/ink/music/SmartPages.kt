/*
 * Builds, inside Compose, the songs a smart playlist shows. smartPool merges the library with
 * extra tube songs, and smartSongs filters that pool by the list's rules on a background
 * dispatcher, rerunning whenever the pool or any collected state changes.
 */
package app.ink.music

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicText
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import java.util.UUID
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyListScope

/**
 * The songs a smart playlist draws from: the library, then the liked and loved tube songs and the
 * kept tube songs that aren't in it, each only once.
 */
@Composable
private fun smartPool(): List<Song> {
    val songs by Library.songs.collectAsState()
    val liked by TubeAccount.liked.collectAsState()
    val lovedTube by Loved.tube.collectAsState()
    val keptIds by Offline.kept.collectAsState()
    // Rereads the kept songs whenever the kept ids or the library change.
    val kept = remember(keptIds, songs) { Offline.songs() }
    return remember(songs, liked, lovedTube, kept) {
        val seen = songs.mapTo(HashSet()) { it.id }
        // Library order comes first. distinctBy keeps the first copy, so liked [a, b] plus loved
        // [b] adds a, b once.
        songs + (liked + lovedTube + kept.filter { it.tube }).filter { it.id !in seen }.distinctBy { it.id }
    }
}

/**
 * The songs of the pool that match [l], computed off the main thread; empty when there is no list.
 */
@Composable
private fun smartSongs(l: SmartLists.SmartList?): List<Song> {
    val pool = smartPool()
    val heard by Listened.now.collectAsState()
    val loved by Loved.ids.collectAsState()
    val kept by Offline.kept.collectAsState()
    val cfg by GenrePicks.tagged.collectAsState()
    // Starts empty until matching finishes; any key change cancels and restarts the work.
    return produceState(emptyList<Song>(), l, pool, heard, loved, kept, cfg) {
        value = if (l == null) emptyList()
        else withContext(Dispatchers.Default) { SmartLists.pick(pool, l, Smart.facts(heard, loved, kept), System.currentTimeMillis()) }
    }.value
}

/*
 * Shows the saved smart playlists from the shared Smart.lists state, each as a tappable uppercase
 * name above a summary line. Every tap goes through the open callback as a Page value.
 */
// SmartRows lists the smart lists and ends with a "new smart playlist" affordance.
@Composable fun SmartRows(open: (Page) -> Unit) {
    // collectAsState recomposes this column whenever Smart.lists emits, so rows follow the current
    // lists.
    val all by Smart.lists.collectAsState()
    Column {
        // When there are no lists, only the final "new smart playlist" row shows.
        all.forEach { l ->
            Column(Modifier.fillMaxWidth().padding(vertical = 8.dp)) {
                // Tapping a name opens that list by its id.
                Word(l.name.uppercase(), headline(20.sp), touch = 4.dp) { open(Page.Smart(l.id)) }
                BasicText("smart · ${SmartLists.said(l)}", style = pixel(12.sp, Ink.mid))
            }
        }
        // This row passes null to SmartEdit instead of a list id.
        Word("new smart playlist", pixel(13.sp, Ink.mid), Modifier.padding(vertical = 8.dp), touch = 8.dp) { open(Page.SmartEdit(null)) }
    }
}

/*
 * Renders one smart list as a page by watching the shared smart lists and stacking a close control
 * above a scrolling song column.
 */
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
            modifier = Modifier.fillMaxSize().feather(list),
            state = list,
            contentPadding = PaddingValues(start = SIDE, top = 6.dp, end = SIDE, bottom = 32.dp),
        ) { songItems(songs, l, open) }
    }
}

/*
 * Builds the editor screen for a smart playlist. It looks up the list being edited in the shared
 * Smart.lists state and keeps the edited fields in remembered state. On each recomposition it
 * rebuilds a draft list from those fields. The draft, its matching songs and the pool's commonest
 * genres go to smartEditContent, which draws the scrolling body below a close control.
 */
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
    val nameState = remember { mutableStateOf(was?.name ?: "") }
    val rulesState = remember { mutableStateOf(was?.rules ?: emptyMap<SmartLists.Kind, String>()) }
    val orderState = remember { mutableStateOf(was?.order ?: SmartLists.Order.SHUFFLED) }
    val mostState = remember { mutableStateOf(was?.most ?: 50) }
    val name by nameState
    val rules by rulesState
    val order by orderState
    val most by mostState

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
        LazyColumn(Modifier.fillMaxSize().feather(ls), ls, PaddingValues(SIDE, 6.dp, SIDE, 32.dp)) {
            smartEditContent(was, found, nameState, rulesState, orderState, commonGenres, mostState, draft, open)
        }
    }
}

/*
 * Unwraps Compose state holders into plain values, writes new values into the smart-list editor's
 * mutable state, and draws two clickable words. Readers cover the song pools, listening data,
 * loved and kept ids, tag counts and the full smart-list collection, while writers replace the
 * editor's name, rules, order and limit. Choice colours a word by whether it is selected, and
 * SmartPageRow shows a "change" word that navigates by list id.
 */
// Small state readers and writers used by the smart pages, plus the choice button and the
// "change" link of a smart page.
private fun readSongsPool(songs: State<List<Song>>): List<Song> = songs.value

private fun readLikedPool(liked: State<List<Song>>): List<Song> = liked.value

private fun readLovedTubePool(lovedTube: State<List<Song>>): List<Song> = lovedTube.value

private fun readKeptIdsPool(keptIds: State<Set<String>>): Set<String> = keptIds.value

/**
 * Public, unlike the pool readers, so code outside this file can read the listening state the same
 * way.
 */
fun readHeard(heard: State<Listening>): Listening = heard.value

fun readLoved(loved: State<Set<String>>): Set<String> = loved.value

fun readKept(kept: State<Set<String>>): Set<String> = kept.value

private fun readSongsTagged(tagged: State<Int>): Int = tagged.value

private fun readRowsAll(all: State<List<SmartLists.SmartList>>): List<SmartLists.SmartList> = all.value

private fun readPageAll(all: State<List<SmartLists.SmartList>>): List<SmartLists.SmartList> = all.value

internal fun writeName(name: MutableState<String>, s: String) {
    name.value = s
}

internal fun readName(name: MutableState<String>): String = name.value

internal fun writeRules(rules: MutableState<Map<SmartLists.Kind, String>>, map: Map<SmartLists.Kind, String>) {
    // Replaces the whole map rather than one entry, so callers pass the complete rule set each
    // time.
    rules.value = map
}

internal fun readRules(rules: MutableState<Map<SmartLists.Kind, String>>): Map<SmartLists.Kind, String> =
    rules.value

internal fun writeOrder(order: MutableState<SmartLists.Order>, value: SmartLists.Order) {
    order.value = value
}

internal fun readOrder(order: MutableState<SmartLists.Order>): SmartLists.Order = order.value

/**
 * Stores i unchanged, with no bounds applied here.
 */
internal fun writeMost(most: MutableState<Int>, i: Int) {
    most.value = i
}

private fun readEditMost(most: MutableState<Int>): Int = most.value

private fun readEditTagged(tagged: State<Int>): Int = tagged.value

@Composable
internal fun SmartEditChoice(word: String, lit: Boolean, onClick: () -> Unit) {
    // A lit choice is drawn in Ink.ink and an unlit one in Ink.dim, both at 14 sp.
    val style = pixel(14.sp, if (lit) Ink.ink else Ink.dim)
    Word(word, style, Modifier, 8.dp, onClick)
}

// Opens the editor for the given smart list.
@Composable
private fun SmartPageRow(open: (Page) -> Unit, l: SmartLists.SmartList) {
    val s = "change"
    val style = pixel(14.sp, Ink.mid)
    // Keyed on open and l, so the same click lambda is reused across recompositions until either
    // changes, and only l.id is handed to the page.
    val onClick: () -> Unit = remember(open, l) { { open(Page.SmartEdit(l.id)) } }
    Word(s, style, Modifier, 8.dp, onClick)
}

/*
 * Adds the heading item of a smart list page to a lazy list, built from the list and the songs the
 * caller has already matched to it. Nothing is filtered or stored here, and the open callback is
 * only handed on to the head words.
 */
// Head item of a smart page: the headline, the summary line, the shuffle and mix row,
// and the empty-state message.
internal fun LazyListScope.smartPageItem(list: SmartLists.SmartList, songs: List<Song>,
                                        open: (Page) -> Unit) {
            item {
                Column {
                    // The name is shown uppercase and clipped at two lines.
                    BasicText(list.name.uppercase(), style = headline(56.sp), maxLines = 2)
                    Spacer(Modifier.height(6.dp))
                    // With three songs this reads smart, the text from SmartLists.said, then 3
                    // songs; exactly one song gives the singular song.
                    BasicText("smart · ${SmartLists.said(list)} · ${songs.size} " +
                        if (songs.size == 1) "song" else "songs", style = pixel(12.sp, Ink.mid))
                    Spacer(Modifier.height(14.dp))
                    // Play and mix only appear when there are songs to act on.
                    if (songs.isNotEmpty()) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            PlayShuffle(songs)
                            MixWord(list.name, songs, Modifier.padding(start = 24.dp), true)
                        }
                    }
                    HeadWords { SmartPageRow(open, list) }
                    // The empty message sits under the rule words, in place of the missing
                    // controls row.
                    if (songs.isEmpty()) {
                        // Tempo rules only match songs whose tempo is already known.
                        BasicText("nothing meets all of these yet" +
                            if (SmartLists.Kind.TEMPO in list.rules) ": a tempo is known once a song's been mixed" else "",
                            Modifier.padding(top = 14.dp), style = pixel(12.sp, Ink.mid))
                    }
                    Spacer(Modifier.height(12.dp))
                }
            }
}
