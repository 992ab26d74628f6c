/*
 * Shows this week's record as a card whose data moves in one direction. The picks from
 * Picks.records go to RecordClub.of, which either chooses the record to show or makes the card
 * draw nothing. For a shown record, Picks.record resolves the album and YouTube.album loads its
 * tracks off the main thread. RecordClub.heard then counts how many of those track titles this
 * listener has heard. Tapping the cover or the play word resolves the album again, and a short
 * status string in said reports when no album is found.
 */
package app.ink.music

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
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

/** THE CARD — the record's cover, the quote said about it, and how much of it this
 *  listener has heard. Renders only when [RecordClub.of] finds a record to show. */
@Composable
fun RecordClubCard(today: Picks.Shown?, open: (Page) -> Unit) {
    val picks by Picks.records.collectAsState()
    // The key is picks.size and today, so if the list's contents change but its size stays the
    // same, the shown record is not recomputed. The early return means nothing below composes when
    // RecordClub.of yields null.
    val shown = remember(picks.size, today) { RecordClub.of(picks, today) } ?: return
    val scope = rememberCoroutineScope()
    // Holds the status text drawn under the actions, and null hides it. It survives recomposition
    // but resets when the card leaves composition.
    var said by remember { mutableStateOf<String?>(null) }
    // THE RECORD'S REAL TRACKS — fetched once per shown record; null when the
    // record or its tracks can't be found.
    val songs by produceState<List<Song>?>(null, shown) {
        // The lookup runs on the IO dispatcher and restarts whenever shown changes. Until it
        // finishes, songs keeps its initial null.
        value = withContext(Dispatchers.IO) {
            val album = Picks.record(shown.pick) ?: return@withContext null
            // Any exception thrown by the album fetch becomes null, so a failed fetch looks the
            // same as a record that could not be found.
            runCatching { YouTube.album(album) }.getOrNull()
        }
    }
    // Stays 0 both while tracks are loading and after the lookup has failed, and in both cases the
    // progress text is hidden.
    val all = songs?.size ?: 0
    // Recomputed only when the song list changes. For example, with 10 songs and heard returning
    // 4, the row reads "4 of 10 heard".
    val heard = remember(songs) {
        songs?.let { RecordClub.heard(it.map { song -> song.title }, shown.pick.artist) } ?: 0
    }

    BoxWithConstraints(Modifier.fillMaxWidth()) {
        // The cover side is 36% of the available width, capped at 360 dp. A width of 800 dp gives
        // 288 dp, while 1200 dp would give 432 dp and is capped to 360.
        val square = minOf(maxWidth * 0.36f, 360.dp)
        Row(verticalAlignment = Alignment.Bottom) {
            Box(
                Modifier
                    .size(square)
                    .clickable(remember { MutableInteractionSource() }, null) {
                        scope.launch {
                            // Each tap resolves the album again instead of relying on songs, so
                            // the cover can still open the album even when the track load returned
                            // null.
                            val album = Picks.record(shown.pick)
                            if (album != null) open(Page.Tube(album))
                            else said = "not on youtube music"
                        }
                    }
            ) { CoverOf(shown.face, shown.pick.title, Modifier.fillMaxSize(), 800) }
            Spacer(Modifier.width(32.dp))
            // The weight gives the text column all the width left over after the cover and the
            // spacer.
            Column(Modifier.weight(1f)) {
                BasicText("RECORD CLUB", style = headline(18.sp, Ink.mid))
                BasicText("this week's record, start to finish", style = pixel(12.sp, Ink.mid))
                Spacer(Modifier.height(14.dp))
                BasicText(
                    shown.pick.title.uppercase(),
                    style = headline(40.sp),
                    maxLines = 3,
                    overflow = TextOverflow.Ellipsis,
                )
                BasicText(shown.pick.artist.lowercase(), style = pixel(16.sp))
                // The quote said about the record and who said it.
                if (shown.pick.said.isNotBlank()) {
                    BasicText(
                        "\u201c${shown.pick.said}\u201d".uppercase(),
                        style = headline(18.sp).copy(lineHeight = 24.sp),
                        maxLines = 4,
                        overflow = TextOverflow.Ellipsis,
                        softWrap = true,
                        modifier = Modifier.padding(top = 14.dp),
                    )
                    BasicText("— ${shown.pick.from}", style = pixel(12.sp, Ink.mid),
                        modifier = Modifier.padding(top = 6.dp))
                }
                Spacer(Modifier.height(16.dp))
                // The play action plus how much of the record has been heard.
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(26.dp),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                    itemVerticalAlignment = Alignment.CenterVertically,
                ) {
                    Word("play from the start", pixel(14.sp), beg = 8.dp) {
                        // Reading the delegated songs into a local lets the null check and the
                        // play call use the same list.
                        val loaded = songs
                        if (!loaded.isNullOrEmpty()) {
                            Player.play(loaded)
                        } else {
                            // Tracks not loaded yet: find the album live, then play it.
                            scope.launch {
                                said = "finding it on youtube music"
                                val album = Picks.record(shown.pick)
                                if (album == null) { said = "not on youtube music"; return@launch }
                                // Clears the "finding" message before the tracks are fetched and
                                // handed to the player.
                                said = null
                                Player.play(YouTube.album(album))
                            }
                        }
                    }
                    // Progress shows only when the record's tracks are known.
                    if (all > 0) {
                        // Uses >= rather than ==, so a heard count above the track total still
                        // shows the finished badge.
                        if (heard >= all) {
                            BasicText(
                                "FINISHED IT",
                                style = pixel(11.sp, Ink.black),
                                modifier = Modifier
                                    .background(Ink.ink)
                                    .padding(horizontal = 5.dp, vertical = 1.dp),
                            )
                        } else {
                            BasicText("$heard of $all heard", style = pixel(14.sp, Ink.mid))
                        }
                    }
                }
                // Only the latest status message is drawn. The "not on youtube music" text stays
                // until a later successful lookup clears it.
                said?.let { BasicText(it, style = pixel(12.sp, Ink.mid),
                    modifier = Modifier.padding(top = 8.dp)) }
            }
        }
    }
}
