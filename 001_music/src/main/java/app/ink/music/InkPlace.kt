/*
 * Shows one issue of a weekly song list, reading issues from the Weekly state flow and starting a
 * load once when first composed. It shows the chosen issue, or the first issue when none is
 * chosen, with blocked songs filtered out. A width-dependent cover grid lists the songs, and
 * tapping a cover passes that song to Player. RADIO_KINDS links each radio kind to the genre tags
 * that lead to it.
 */
package app.ink.music

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// radio kinds: id, title, description and the genre tags that lead to each one
private val RADIO_KINDS = listOf(
    RadioKind("djs", "REAL DJS", "public music stations: new indie, picked by people",
        setOf("indie", "americana", "rock", "college", "alternative", "local", "texas")),
    RadioKind("free", "FREEFORM", "community and underground stations, anything at all",
        setOf("eclectic", "freeform", "community", "underground")),
    RadioKind("club", "THE CLUB", "house, techno, italo, drum and bass, live from the booth",
        setOf("electronic", "club", "italo", "drum and bass")),
    RadioKind("world", "JAZZ, SOUL AND THE WORLD", "from paris, accra, bethlehem and london",
        setOf("jazz", "soul", "world")),
    RadioKind("out", "OUT THERE", "ambient, experimental, sound art",
        setOf("experimental", "ambient", "art")),
)

@Composable
fun InkWeekly() {
    val weeks by Weekly.weeks.collectAsState()
    LaunchedEffect(Unit) { Weekly.load() }
    val chosen = remember { mutableStateOf<Int?>(null) }
    // Falls back to the first issue when nothing is chosen or the chosen week is not in the list.
    val w = weeks.firstOrNull { it.week == chosen.value } ?: weeks.firstOrNull()
    // With no issues yet, a placeholder section is drawn and composition stops here; a later
    // emission from the flow recomposes.
    if (w == null) { Section("INK WEEKLY", "reading this week's"); return }
    // the issue with blocked songs left out
    val shown = unblocked(w.songs) { it.artist to it.title }
    // Keyed on both values, so the copy is rebuilt only when the issue or its filtered songs
    // change.
    val w9 = remember(w, shown) { w.copy(songs = shown) }
    // The badge appears when the shown issue is the first one in the list.
    val latest = w.week == weeks.firstOrNull()?.week
    BoxWithConstraints(Modifier.fillMaxWidth()) {
        // For example, 700dp gives 4 columns, and exactly 560dp also gives 4, because the
        // comparisons are strict.
        val cols = if (maxWidth < 560.dp) 3 else if (maxWidth < 900.dp) 4 else 5
        Column(Modifier.fillMaxWidth()) {
            Row(Modifier.padding(bottom = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                Box(Modifier.background(INK, RoundedCornerShape(4.dp))
                    .padding(horizontal = 7.dp, vertical = 2.dp)) { InkMono("INK WEEKLY", INK_ON_ACCENT, 11, true) }
                if (latest) { Spacer(Modifier.width(6.dp)); InkMono("LATEST", AMBER, 11, true) }
            }
            InkMono("${w.range} * ${w.fields}", FAINT, 11)
            Section("what we were blasting", "week ${w.week} * ${w.blurb}".uppercase())
            CoverGrid(w9, cols, onTile = { Player.addSong(it) })
        }
    }
}
