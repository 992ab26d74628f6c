/*
 * Unwraps Compose state holders into plain values, writes new values into the smart-list editor's
 * mutable state, and draws two clickable words. Readers cover the song pools, listening data,
 * loved and kept ids, tag counts and the full smart-list collection, while writers replace the
 * editor's name, rules, order and limit. Choice colours a word by whether it is selected, and
 * SmartPageRow shows a "change" word that navigates by list id.
 */
package app.ink.music

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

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

private fun writeEditName(name: MutableState<String>, s: String) {
    name.value = s
}

private fun readEditName(name: MutableState<String>): String = name.value

private fun writeEditRules(rules: MutableState<Map<SmartLists.Kind, String>>, map: Map<SmartLists.Kind, String>) {
    // Replaces the whole map rather than one entry, so callers pass the complete rule set each
    // time.
    rules.value = map
}

private fun readEditRules(rules: MutableState<Map<SmartLists.Kind, String>>): Map<SmartLists.Kind, String> =
    rules.value

private fun writeEditOrder(order: MutableState<SmartLists.Order>, value: SmartLists.Order) {
    order.value = value
}

private fun readEditOrder(order: MutableState<SmartLists.Order>): SmartLists.Order = order.value

/**
 * Stores i unchanged, with no bounds applied here.
 */
private fun writeEditMost(most: MutableState<Int>, i: Int) {
    most.value = i
}

private fun readEditMost(most: MutableState<Int>): Int = most.value

private fun readEditTagged(tagged: State<Int>): Int = tagged.value

@Composable
private fun Choice(word: String, lit: Boolean, onClick: () -> Unit) {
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
