/*
 * Draws a tab's sort drop-down from the per-tab picks shared in Sorts, and every row's tap goes to
 * Sorts.tap. The arrows and the "z-a" wording come from the chosen sort's turned flag.
 */
package app.ink.music

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Arrow sprites for the direction of the chosen sort.
private val DOWN = listOf("#####", ".###.", "..#..")
private val UP = listOf("..#..", ".###.", "#####")

/** The sort word as a drop-down of the given sorts: tapping one picks it for
 * the tab, the chosen sort that turns (other than a-z) shows an arrow for its
 * direction, and a-z turned reads "z-a". */
@androidx.compose.runtime.Composable
fun SortRow(tab: String, sorts: List<Sort>) {
    val all by Sorts.chosen.collectAsState()
    // A tab that is not yet in the map uses a Sorts.Chosen() built with its defaults.
    val chosen = all[tab] ?: Sorts.Chosen()
    val way: @androidx.compose.runtime.Composable (Sort) -> Unit = { s ->
        if (s == chosen.sort && s.turns && s != Sort.AZ) {
            Sprite(if (chosen.turned) UP else DOWN, Ink.ink, 2.dp, Modifier.padding(start = 4.dp))
        }
    }
    DropWord(
        label = sortWord(chosen, chosen.sort),
        armed = chosen.sort != Sort.AZ || chosen.turned,
        items = sorts.map { s ->
            DropRow(sortWord(chosen, s), null, lit = s == chosen.sort, beside = { way(s) }) {
                Sorts.tap(tab, s)
            }
        },
        trailing = { way(chosen.sort) },
    )
}

/**
 * With a-z chosen and turned, both the a-z row and the drop-down label read "z-a"; every other
 * sort keeps its own word.
 */
private fun sortWord(chosen: Sorts.Chosen, s: Sort): String =
    if (s == Sort.AZ && s == chosen.sort && chosen.turned) "z-a" else s.word
