/*
 * Builds word-style controls for the ink music screen: a flat row of actions for one weekly
 * playlist, and a lazy list of radio kind filters. The week row passes the week's songs to Player
 * and copies a link from a coroutine. The radio filter reads and writes one shared nullable kind
 * state, where null means every kind.
 */
package app.ink.music

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

/** The week as a line to read flat — play it, mix it, send it. */
@Composable
private fun FlowRowScope.WeekWords(w: Weekly.Week) {
    // Plays the songs in their stored order, while the next word plays a shuffled copy instead.
    Word("PLAY THE WEEK", headline(24.sp), pad = 8.dp, onClick = { Player.play(w.songs) })
    Word("shuffle", pixel(14.sp, Ink.mid), pad = 8.dp, onClick = { Player.play(w.songs.shuffled()) })
    MixWord("ink weekly", w.songs)
    // The scope belongs to this composable, so a copy still running is cancelled when the row
    // leaves composition.
    val scope = rememberCoroutineScope()
    // Reset the copied state whenever a different week is shown.
    var copied by remember(w.week) { mutableStateOf(false) }
    // The label changes once copyLink calls the magic callback, and stays changed until a
    // different week is shown.
    Word(
        if (copied) "link copied" else "copy link", pixel(14.sp, Ink.mid), pad = 8.dp,
        onClick = { scope.launch { copyLink(w, magic = { copied = true }) } },
    )
}

/** The radio kind filter words: "all" and one per radio kind. */
private fun LazyListScope.inkRadioItems(kind: MutableState<String?>) {
    // "all" is highlighted only when no kind is selected, and tapping it clears the filter.
    item { Word("all", pixel(13.sp, if (kind.value == null) Ink.ink else Ink.dim), pad = 8.dp,
            onClick = { kind.value = null }) }
    // Items are keyed by kind key so they keep their identity across recomposition, which means
    // each key must be unique.
    items(RADIO_KINDS, key = { it.key }) { rk ->
        val active = kind.value == rk.key
        // Tapping the active kind sets the state back to null, so tapping the same kind twice
        // returns to "all".
        Word("${rk.label}".lowercase(), pixel(13.sp, if (active) Ink.ink else Ink.dim),
            onClick = { kind.value = if (active) null else rk.key })
    }
}
