/*
 * Builds the screen that creates or edits a smart playlist. It looks up an existing list by id or
 * starts a blank one, then keeps the name, rules, order and limit in remembered state. On every
 * recomposition it rebuilds a draft from that state and a live preview of the matching songs.
 * Chips toggle comma-separated choices for each rule kind. SAVE hands the draft to Smart.put and
 * navigates away, while Escape or an empty library closes the page.
 */
package app.ink.music

import app.ink.music.SmartLists.Kind.GENRE
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun SmartEditPage(id: String?, open: (Page) -> Unit, onClose: () -> Unit) {
    // With no songs there is nothing to choose from or preview, so the page closes before anything
    // is drawn.
    if (UI.songs.isEmpty()) { onClose(); return }

    Page("", Modifier.onKeyEvent {
        if (it.type == KeyEventType.KeyDown && it.key == Key.Escape) { onClose(); true } else false
    }) {
        val was = id?.let(Smart::find)
        // A new list gets an id built from the current clock time in milliseconds, with empty name
        // and rules and a limit of 50.
        val base = was ?: SmartLists.SmartList(
            id = "smart:${System.currentTimeMillis()}",
            name = "", rules = "", order = "least:added", most = 50,
        )
        // These remember calls have no keys, so they take their starting values from base only on
        // first composition, and later recompositions keep the user's edits.
        var name by remember { mutableStateOf(base.name) }
        var rules by remember { mutableStateOf(SmartLists.parse(base.rules)) }
        // The stored order is kept as its "+"-separated parts, so "least:added" becomes a
        // one-element list.
        var order by remember { mutableStateOf(base.order.split("+")) }
        var most by remember { mutableStateOf(base.most) }
        // Editing works on a draft; SAVE is the only thing that keeps it.
        val draft = base.copy(name = name.trim(),
            rules = rules.entries.joinToString(";") { "${it.key.key}=${it.value}" },
            order = order.joinToString("+"), most = most)

        // Genres are trimmed and lowercased so spelling variants merge. Blank and "(none)" entries
        // are dropped, and the rest are sorted alphabetically to form the GENRE chips.
        val genres = KeyedColumn(UI.songs, { GENRE to 1 }, { it.genre.trim().lowercase() }, 18)
            .map { it.key to it.value }.filter { it.first.isNotEmpty() && it.first != "(none)" }.sortedBy { it.first }
        // The preview resolves a throwaway list that keeps only rules of open kinds. The limit
        // applies only when no open kind has a rule; otherwise 0 is passed, the value the HOW MANY
        // row shows as "all".
        val found = Smart.resolve(
            SmartLists.SmartList("sys:x", "", rules
                .filterKeys { it.open }.entries.joinToString(";") { "${it.key.key}=${it.value}" },
                order.joinToString("+"),
                most.takeIf { rules.keys.none { k -> k.open } } ?: 0),
            UI.songs,
        )

        LazyColumn(Modifier.widthIn(max = READ), contentPadding = PaddingValues(bottom = 80.dp)) {
            item {
                Column(Modifier.widthIn(max = READ)) {
                    BasicText(if (was == null) "NEW SMART PLAYLIST" else "CHANGE IT", style = headline(56.sp), maxLines = 2)
                    Spacer(Modifier.height(14.dp))
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        BasicText("name > ", style = pixel(14.sp, Ink.dim))
                        Box(Modifier.weight(1f)) {
                            // The Box stacks the placeholder under the field, and the placeholder
                            // is drawn only while the name is empty.
                            if (name.isEmpty()) BasicText("gym, sunday, late", style = pixel(14.sp, Ink.dim))
                            BasicTextField(
                                name, { name = it.replace("\n", "") }, typing(Modifier.fillMaxWidth()),
                                textStyle = pixel(14.sp), singleLine = true, cursorBrush = SolidColor(Ink.ink),
                            )
                        }
                    }
                    if (was == null) {
                        Spacer(Modifier.height(18.dp))
                        BasicText("START FROM", style = headline(16.sp, Ink.mid))
                        Spacer(Modifier.height(6.dp))
                        FlowRow(horizontalArrangement = Arrangement.spacedBy(20.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                            SmartStarters.forEach { preset ->
                                val at = preset.rules.split(";").mapNotNull {
                                    val halves = it.split("=", limit = 2); SmartLists.Kind.of(halves[0])?.let { k -> k to halves[1] }
                                }.toMap()
                                OrderChip(preset.name, false) {
                                    // A starter replaces the name, rules and order but leaves the
                                    // chosen limit as it is.
                                    name = preset.name; rules = at; order = preset.order.split("+")
                                }
                            }
                        }
                    }
                    Spacer(Modifier.height(18.dp))
                    BasicText("EVERY ONE OF THESE", style = headline(16.sp, Ink.mid))
                    SmartLists.Kind.entries.forEach { kind ->
                        val choices = if (kind == GENRE) genres.map { it.first } else kind.choices.map {
                            if (it == "this phone") "this computer" else it
                        }
                        if (choices.isNotEmpty()) {
                            Spacer(Modifier.height(10.dp))
                            BasicText(kind.word, style = pixel(12.sp, Ink.mid))
                            FlowRow(horizontalArrangement = Arrangement.spacedBy(20.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                                choices.forEach { choice ->
                                    OrderChip(
                                        if (kind.open) "has ${choice.lowercase()}" else choice,
                                        rules[kind].orEmpty().split(",").contains(choice),
                                    ) {
                                        // Blank entries are filtered because splitting an empty
                                        // string yields one empty part. For example, "rock" plus a
                                        // tap on "jazz" gives "rock,jazz", and a further tap on
                                        // "rock" gives "jazz". Removing the last choice drops the
                                        // kind from the map.
                                        val current = rules[kind].orEmpty().split(",").filter { it.isNotEmpty() }
                                        val next = (if (choice in current) current - choice else current + choice).joinToString(",")
                                        rules = if (next.isEmpty()) rules - kind else rules - kind + (kind to next)
                                    }
                                }
                            }
                        }
                    }
                    Spacer(Modifier.height(18.dp))
                    BasicText("IN WHAT ORDER", style = headline(16.sp, Ink.mid))
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(20.dp)) {
                        SmartLists.Order.present.forEach { (key, word) ->
                            OrderChip(word, SmartLists.Order.of(key) == SmartLists.Order.of(order.getOrElse(0) { "random" }.substringAfter(":"))) {
                                // Choosing random stores just "random". Any other key is appended
                                // after a colon to the text before the colon in the current first
                                // part, or to "more" if it has no colon.
                                order = listOf(if (key == "random") "random" else "${order.firstOrNull()?.takeIf { ':' in it }?.substringBefore(":") ?: "more"}:$key")
                            }
                        }
                    }
                    Spacer(Modifier.height(10.dp))
                    BasicText("HOW MANY", style = headline(16.sp, Ink.mid))
                    Row(horizontalArrangement = Arrangement.spacedBy(20.dp)) {
                        // The value 0 is labelled "all".
                        listOf(25, 50, 100, 0).forEach { n ->
                            Choice(if (n == 0) "all" else "$n", most == n) { most = n }
                        }
                    }
                    Spacer(Modifier.height(22.dp))
                    BasicText(
                        if (rules.isEmpty()) "pick at least one" else "finds ${found.size} ${if (found.size == 1) "song" else "songs"} now",
                        style = pixel(12.sp, Ink.mid),
                    )
                    Spacer(Modifier.height(10.dp))
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // SAVE is offered only once at least one rule kind is present.
                        if (rules.isNotEmpty()) {
                            Word("SAVE", headline(22.sp), Modifier.padding(end = 28.dp), 8.dp) {
                                // The draft is stored before navigating. Only a newly created list
                                // is then opened on its own page, while an edited one just returns
                                // to the previous page.
                                Smart.put(draft)
                                Nav.back()
                                if (was == null) open(Page.Smart(draft.id))
                            }
                        }
                        // Delete removes the list by its original id and uses Nav.close instead of
                        // Nav.back.
                        if (was != null) Word("delete", pixel(14.sp, Ink.mid), pad = 8.dp) { Smart.remove(was.id); Nav.close() }
                    }
                }
            }
        }
    }
}
