/*
 * Draws an action row for the picked music lists, matching the picked ids against the stored lists
 * and redrawing whenever either flow changes; delete takes two taps.
 */
package app.ink.music

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay

// Bar for the picked lists: save them, delete them after confirmation, or clear the picks.
@Composable
private fun PickedLists() {
    val picked by ListPicking.picked.collectAsState()
    val here by HereLists.all.collectAsState()
    // Picked ids with no stored list drop out, so three picks with one list already gone show "2
    // lists picked".
    val lists = here.filter { picked.contains(it.id) }
    // With no matching list, the whole row is left out.
    if (lists.isEmpty()) return

    // Keyed on the picks, so changing the selection discards a pending delete confirmation.
    var sure by remember(picked) { mutableStateOf(false) }
    // The delete confirmation lapses after three seconds.
    LaunchedEffect(sure) {
        if (sure) {
            delay(3000L)
            // Confirming or cancelling first changes the key, which cancels this wait.
            sure = false
        }
    }

    Row(
        modifier = Modifier.padding(bottom = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(24.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        BasicText(
            "${lists.size} ${if (lists.size == 1) "list" else "lists"} picked",
            style = pixel(14.sp),
        )
        Word("save as .inkmusic files", pixel(14.sp, Ink.mid), pad = 8.dp) {
            ListOut.saveAll(lists)
        }
        Word(
            if (sure) "delete ${lists.size}: sure?" else "delete",
            pixel(14.sp, if (sure) Ink.ink else Ink.mid),
            pad = 8.dp,
        ) {
            if (sure) {
                // Deletes the lists matched at this composition, one call each.
                lists.forEach { HereLists.delete(it) }
                sure = false
            } else {
                // The first tap only arms the confirmation.
                sure = true
            }
        }
        Word("done", pixel(14.sp, Ink.mid), pad = 8.dp) {
            ListPicking.clear()
        }
    }
}
