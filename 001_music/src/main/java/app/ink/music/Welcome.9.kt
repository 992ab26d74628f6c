/*
 * A welcome step where the user toggles genre words and offered artist faces, then either skips or
 * commits. Two remembered snapshot lists hold the choices, and each tap adds or removes an entry
 * so the item and the bar's count redraw. Committing passes the choices to Follows and Moods, then
 * calls onDone.
 */
package app.ink.music

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Pick artists and genre words. DONE follows every picked artist and leans the mood behind each
// chosen genre word; skip leaves without touching either.
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun LikeStep(offered: List<String>, side: Dp, onDone: () -> Unit) {
    // Artist names in tap order; remember keeps them across recompositions, but they reset if the
    // step leaves composition.
    val picked = remember { mutableStateListOf<String>() }
    // Holds genre words exactly as the first element of each GENRE_WORDS pair, so the lookup on
    // DONE matches them.
    val genres = remember { mutableStateListOf<String>() }
    StepFrame(
        bar = {
            // Running count of everything chosen; blank until the first pick.
            BasicText(
                if (picked.isEmpty() && genres.isEmpty()) "" else (picked.size + genres.size).toString(),
                Modifier.weight(1f),
                style = pixel(13.sp, Ink.mid),
            )
            Word("skip", pixel(14.sp, Ink.mid), Modifier.padding(end = 28.dp), 8.dp, onDone)
            val any = picked.isNotEmpty() || genres.isNotEmpty()
            Word("DONE", headline(40.sp, if (any) Ink.ink else Ink.mid), pad = 10.dp) {
                // Followed in reverse pick order.
                picked.reversed().forEach { Follows.set(it, "", true) }
                genres.forEach { w ->
                    GENRE_WORDS.firstOrNull { it.first == w }?.let { Moods.lean(it.second) }
                }
                // Runs only after both loops, so callers see follows and leans already applied.
                onDone()
            }
        },
    ) {
        Column {
            FlowRow {
                // The word is shown uppercased, but the original-case word is what gets stored.
                GENRE_WORDS.forEach { (w) ->
                    val on = w in genres
                    Word(w.uppercase(), headline(26.sp, if (on) Ink.ink else Ink.dim), pad = 4.dp) {
                        // An entry is added only when absent, so no duplicates arise.
                        if (on) genres.remove(w) else genres.add(w)
                    }
                }
            }
            FlowRow {
                offered.forEach { name ->
                    val on = name in picked
                    // Every face gets the same width side, so rows wrap evenly.
                    Face(name, on, Modifier.width(side)) {
                        if (on) picked.remove(name) else picked.add(name)
                    }
                }
            }
        }
    }
}
