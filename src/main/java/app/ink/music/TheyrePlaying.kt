/*
 * Shows the songs an artist has been playing lately, but only when a key is configured and the
 * artist counts as touring. It loads a Setlists.Heard for the name on the IO dispatcher, starts
 * OnTour and collects its shows, then judges touring from an upcoming show or a recent latest
 * setlist. Up to twelve songs are listed, in two columns on wide layouts, and a button launches
 * playHeard while a finding flag blocks repeat taps.
 */
package app.ink.music

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.time.LocalDate

@Composable
fun TheyrePlaying(name: String, records: List<String>, wide: Boolean) {
    // A blank key returns before any state is created, so nothing loads and OnTour is never
    // started.
    if (Setlists.key.isBlank()) return
    // Keyed on name, so a new artist restarts loading; value stays null until findHeard finishes,
    // and nothing renders until then.
    val heard by produceState<Setlists.Heard?>(null, name) {
        Setlists.trace = { Log.d("setlists: $it") }
        OnTour.start()
        value = withContext(Dispatchers.IO) { findHeard(name, records) }
    }
    val shows by OnTour.shows.collectAsState()
    val h = heard ?: return
    // Touring means an upcoming show, or a setlist from the last 60 days.
    val touring = remember(h, shows, name) {
        val today = LocalDate.now()
        // Artist names are matched after Search.fold on both sides; days are compared as strings,
        // which orders by date when both use the yyyy-MM-dd form LocalDate.toString gives.
        val anyUpcoming = shows.any { Search.fold(it.artist) == Search.fold(name) && it.day >= today.toString() }
        // A latest setlist exactly 60 days old still counts, since the comparison is >=.
        anyUpcoming || h.latest >= today.minusDays(60).toString()
    }
    if (!touring || h.songs.isEmpty()) return
    val scope = rememberCoroutineScope()
    // Keyed on name so switching artists clears a pending finding state.
    val findingState = remember(name) { mutableStateOf(false) }
    var finding by findingState

    // n is zero-based and shown as n + 1.
    val row = @Composable { n: Int, s: Setlists.Played ->
        Row(Modifier.padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            BasicText("${n + 1}", Modifier.width(32.dp), pixel(12.sp, Ink.mid))
            Column(Modifier.weight(1f)) {
                BasicText(s.title.lowercase(), style = pixel(14.sp), maxLines = 1, overflow = TextOverflow.Ellipsis)
                s.cover?.let {
                    BasicText("${it.lowercase()}'s", style = pixel(12.sp, Ink.mid), maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
            }
            // For example "3 of 5" means the song appeared in 3 of the 5 shows counted.
            BasicText("${s.times} of ${h.shows}", Modifier.padding(start = 16.dp), pixel(12.sp, Ink.mid))
        }
    }

    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Box(Modifier.fillMaxWidth().padding(vertical = 12.dp).height(1.dp).background(Ink.line))
        Label("what they're playing, the songs most in their last ${if (h.shows == 1) "show" else "${h.shows} shows"}")
        val songs = h.songs.take(12)
        if (wide && songs.size > 3) {
            // With 7 songs half is 4, so the left column holds 0..3 and the right holds 4..6,
            // numbered 5..7 through c * half + n.
            val half = (songs.size + 1) / 2
            Row(horizontalArrangement = Arrangement.spacedBy(60.dp), verticalAlignment = Alignment.Top) {
                listOf(songs.take(half), songs.drop(half)).forEachIndexed { c, part ->
                    Column(Modifier.weight(1f)) { part.forEachIndexed { n, s -> row(c * half + n, s) } }
                }
            }
        } else {
            // Narrow layouts, or lists of three songs or fewer, get one column capped at 560 dp.
            Column(Modifier.widthIn(max = 560.dp)) { songs.forEachIndexed { n, s -> row(n, s) } }
        }
        Row(Modifier.padding(top = 12.dp, bottom = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            Word(
                if (finding) "finding" else "play the set",
                pixel(14.sp, if (finding) Ink.mid else Ink.ink),
                Modifier.padding(end = 26.dp), 8.dp,
            ) {
                // playHeard sets finding back when done.
                if (!finding) {
                    finding = true
                    scope.launch { playHeard(h, name, findingState) }
                }
            }
            Word("setlists from setlist.fm", pixel(12.sp, Ink.mid), Modifier, 6.dp) { browse(h.credit) }
        }
    }
}
