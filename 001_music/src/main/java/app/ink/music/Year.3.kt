/*
 * Builds a scrollable year-in-review screen from two sources loaded independently: a local Year
 * read on the IO dispatcher and the server's six most-played entries. Until the Year arrives only
 * the close control shows; the sections then render top to bottom, with the personal ones gated on
 * listened minutes.
 */
package app.ink.music

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
fun YearPage(open: (Page) -> Unit, onClose: () -> Unit) {
    // Starts as null and is filled once loadYear finishes off the main thread, so the page
    // recomposes when it lands.
    val year by produceState<Year?>(null) { value = withContext(Dispatchers.IO) { loadYear() } }
    // Play counts come from the server, across every app.
    val ever by produceState(emptyList<Server.Played>()) { value = Server.mostPlayed(6) }
    // Copied to a local so the null check below smart-casts, which a delegated property cannot do.
    val y = year
    Column(Modifier.fillMaxSize()) {
        Close(onClose)
        if (y != null) {
            // With zero minutes only the opening shows, and the personal sections are skipped.
            val some = y.minutes > 0
            Column(
                Modifier.fillMaxSize().verticalScroll(rememberScrollState())
                    .padding(start = SIDE, end = SIDE, top = 8.dp, bottom = 48.dp)
            ) {
                Opening(y, some)
                if (some) {
                    Spacer(Modifier.height(64.dp)); TopArtist(y, open)
                    Spacer(Modifier.height(64.dp))
                    Row(horizontalArrangement = Arrangement.spacedBy(56.dp)) {
                        TopSongs(y, Modifier.weight(1f))
                        Records("YOUR RECORDS", y.records.map { (h, n) -> song(h) to n }, "", open, Modifier.weight(1f))
                    }
                    Spacer(Modifier.height(64.dp))
                    Row(horizontalArrangement = Arrangement.spacedBy(56.dp)) {
                        Hours(y, Modifier.weight(1f)); Sounded(y, Modifier.weight(1f))
                    }
                }
                // Shown even when no minutes were played, but only after the local Year has
                // loaded, since it sits inside that check.
                if (ever.isNotEmpty()) {
                    Spacer(Modifier.height(64.dp))
                    Records("ALL TIME ON YOUR SERVER",
                        ever.map { it.face to it.plays },
                        said = ", every app", open, Modifier.fillMaxWidth(0.5f))
                }
            }
        }
    }
}
