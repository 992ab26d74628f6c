/*
 * Builds the song list shown on a smart page and the chip rows of its editor, where the name,
 * rules and order live in shared MutableState read and written only through the read/write
 * helpers. Each chip is lit when the stored state matches it, and a click writes that state back.
 * Click lambdas are remembered per chip key so that recomposition reuses them. The rules map holds
 * at most one value per kind.
 */
package app.ink.music

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.text.BasicText
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Functions declared elsewhere in SmartPages.kt that this code uses:
//
// @Composable fun SmartPage(id: String, open: (Page) -> Unit, onClose: () -> Unit)
// fun readName(nameState: MutableState<String>): String
// fun writeName(nameState: MutableState<String>, s: String)
// fun readRules(rulesState: MutableState<Map<SmartLists.Kind, String>>): Map<SmartLists.Kind, String>
// fun writeRules(rulesState: MutableState<Map<SmartLists.Kind, String>>, map: Map<SmartLists.Kind, String>)
// fun readOrder(orderState: MutableState<SmartLists.Order>): SmartLists.Order
// fun writeOrder(orderState: MutableState<SmartLists.Order>, order: SmartLists.Order)
// fun writeMost(mostState: MutableState<Int>, i: Int)
// @Composable fun SmartEditChoice(word: String, lit: Boolean, onClick: () -> Unit)
// fun LazyListScope.smartPageItem(list: SmartLists.SmartList, songs: List<Song>, open: (Page) -> Unit)
internal fun LazyListScope.songItems(
    songs: List<Song>,
    list: SmartLists.SmartList,
    open: (Page) -> Unit,
) {
    // The summary row always comes first, so song rows start right after it.
    smartPageItem(list, songs, open)
    // Song ids must not repeat within songs, since a lazy list rejects duplicate keys.
    itemsIndexed(songs, key = { _, song -> song.id }) { index, song ->
        songItemContent(songs, open, index, song)
    }
}

@Composable
private fun reopenSmartPage(id: String, open: (Page) -> Unit, onClose: () -> Unit) {
    SmartPage(id, open, onClose)
}

private fun MutableState<String>.onNameChanged(it: String) {
    // Writes the typed text as given, with no trimming.
    writeName(this, it)
}

// Takes over a starter's rules and order, and its name only while no name is typed yet.
private fun applyStarter(
    st: SmartLists.SmartList,
    rulesState: MutableState<Map<SmartLists.Kind, String>>,
    orderState: MutableState<SmartLists.Order>,
    nameState: MutableState<String>
) {
    writeRules(rulesState, st.rules)
    writeOrder(orderState, st.order)
    if (readName(nameState).isBlank()) writeName(nameState, st.name)
}

@Composable
private fun FlowRowScope.StarterChoices(
    rulesState: MutableState<Map<SmartLists.Kind, String>>,
    orderState: MutableState<SmartLists.Order>,
    nameState: MutableState<String>
) {
    for (st in SmartLists.STARTERS)
        SmartEditChoice(
            word = st.name,
            lit = readRules(rulesState) == st.rules,
            onClick = remember(st) { { applyStarter(st, rulesState, orderState, nameState) } }
        )
}

private fun toggleRule(
    k: SmartLists.Kind,
    value: String,
    rulesState: MutableState<Map<SmartLists.Kind, String>>
) = writeRules(
    rulesState,
    if (readRules(rulesState)[k] == value) readRules(rulesState) - k
    else readRules(rulesState) + (k to value)
)

@Composable
private fun FlowRowScope.RuleChoices(
    choices: List<String>,
    k: SmartLists.Kind,
    rulesState: MutableState<Map<SmartLists.Kind, String>>
) {
    for (c in choices) {
        // The "this computer" choice is stored as "this phone".
        val value = if (c == "this computer") "this phone" else c
        SmartEditChoice(
            word = c,
            lit = readRules(rulesState)[k] == value,
            onClick = remember(k, value) { { toggleRule(k, value, rulesState) } }
        )
    }
}

private fun selectOrder(o: SmartLists.Order, orderState: MutableState<SmartLists.Order>) =
    writeOrder(orderState, o)

@Composable
private fun FlowRowScope.OrderChoices(orderState: MutableState<SmartLists.Order>) {
    // The chips follow the declaration order of Order, and exactly one of them is lit.
    for (o in SmartLists.Order.entries)
        SmartEditChoice(
            word = o.word,
            lit = readOrder(orderState) == o,
            onClick = remember(o) { { selectOrder(o, orderState) } }
        )
}

/**
 * Writes n as given, with no range check here.
 */
private fun selectMost(n: Int, mostState: MutableState<Int>) = writeMost(mostState, n)

// One song of a smart page; a tap plays the page's songs from it.
@Composable
private fun LazyItemScope.songItemContent(songs: List<Song>, open: (Page) -> Unit, index: Int, song: Song) =
    SongRow(song, open = open, songs = songs) { Player.play(songs, index) }

// The editor's body: the name, the starters for a new list, a row of choices for each kind (the
// genres being the pool's commonest), the order and how many, what the draft finds now, and save
// or delete.
internal fun LazyListScope.smartEditContent(
    was: SmartLists.SmartList?,
    found: List<Song>,
    nameState: MutableState<String>,
    rulesState: MutableState<Map<SmartLists.Kind, String>>,
    orderState: MutableState<SmartLists.Order>,
    commonGenres: List<Pair<String, Int>>,
    mostState: MutableState<Int>,
    draft: SmartLists.SmartList,
    open: (Page) -> Unit,
) = item {
    Column {
        PageHead(if (was == null) "new smart playlist" else "change it", "every one of these, in this order")
        Spacer(Modifier.height(14.dp))
        Field("name", readName(nameState), { nameState.onNameChanged(it) }, "gym, sunday, late") {}
        if (was == null) {
            Label("start from")
            FlowRow(horizontalArrangement = Arrangement.spacedBy(20.dp)) { StarterChoices(rulesState, orderState, nameState) }
        }
        for (k in SmartLists.Kind.entries) {
            // Songs from this computer are stored as "this phone".
            val choices = if (k == SmartLists.Kind.GENRE) commonGenres.map { it.first }
                else k.choices.map { if (it == "this phone") "this computer" else it }
            if (choices.isEmpty()) continue
            Label(k.word)
            FlowRow(horizontalArrangement = Arrangement.spacedBy(20.dp)) { RuleChoices(choices, k, rulesState) }
        }
        Label("in what order")
        FlowRow(horizontalArrangement = Arrangement.spacedBy(20.dp)) { OrderChoices(orderState) }
        Label("how many")
        Row(horizontalArrangement = Arrangement.spacedBy(20.dp)) {
            // 0 is all of it.
            for (n in listOf(25, 50, 100, 0))
                SmartEditChoice(if (n == 0) "all" else "$n", mostState.value == n) { selectMost(n, mostState) }
        }
        BasicText("finds ${found.size} ${if (found.size == 1) "song" else "songs"} now",
            Modifier.padding(top = 22.dp, bottom = 10.dp), style = pixel(12.sp, Ink.mid))
        Row(verticalAlignment = Alignment.CenterVertically) {
            // A new list opens on its own page once saved; an edited one goes back to where it was.
            Word("SAVE", headline(22.sp), Modifier.padding(end = 28.dp), 8.dp) {
                Smart.put(draft)
                Nav.back()
                if (was == null) open(Page.Smart(draft.id))
            }
            if (was != null) Word("delete", pixel(14.sp, Ink.mid), touch = 8.dp) { Smart.remove(was.id); Nav.close() }
        }
    }
}
