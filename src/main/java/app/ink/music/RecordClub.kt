/*
 * Remembers one club record per week in a small JSON file and answers how many of its tracks were
 * played since it was drawn. `of` first looks for the week's kept key among the shown records and
 * otherwise scores the eligible records and writes the winner's key with a draw time. `heard`
 * reads that draw time back for the same week and counts matching titles in `History`. Both read
 * the file anew on every call.
 */
package app.ink.music

import java.io.File
import org.json.JSONObject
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

/**
 * The record club: once a week a record by a name you don't already have in
 * the library is picked from the shown records and kept for the whole week.
 *
 * Only a record pick (`Shown.pick.record`) can be a club record. The picks are
 * kept in a small file by week, so a later call in the same week returns the
 * same record and recent weeks' records are not drawn again.
 */
object RecordClub {
    private val file get() = File(Home.dir, "record-club.json")

    /**
     * A missing or unreadable file gives an empty object, so a first run simply draws fresh.
     */
    private fun kept(): JSONObject =
        runCatching { JSONObject(file.readText()) }.getOrDefault(JSONObject())

    /** `now`'s week number, with weeks starting on a Monday (UTC). */
    fun week(now: Long = System.currentTimeMillis()): Long = (now / 86400000L + 3) / 7

    /**
     * This week's club record: the one kept for this week if it is still among
     * [records], otherwise a fresh draw, which is remembered for the week.
     * A fresh draw skips today's pick, the records of the last nine weeks and
     * artists already in the library.
     */
    fun of(records: List<Picks.Shown>, today: Picks.Shown?): Picks.Shown? {
        val kept = kept()
        val week = week()
        // A week with no kept key gives null here.
        val held = kept.optString("w$week").ifEmpty { null }
        // Keys are compared through `Curation.key`, so a kept record that is no longer shown falls
        // through to a fresh draw, and that draw replaces the week's entry.
        val keptPick = records.firstOrNull { Curation.key(it.pick) == held }
        if (keptPick != null) return keptPick
        // a week that already has a record but nothing to show gets no pick
        if (held != null && records.isEmpty()) return null

        val taste = Fresh.taste.value
        val mine = Library.songs.value.map { Curation.folded(it.artist) }.toSet()
        // For week 2900 this covers weeks 2892 to 2900, so the current week's own key is excluded
        // too.
        val recent = (0..8).mapNotNull { kept.optString("w${week - it}").ifEmpty { null } }.toSet()
        val todays = today?.let { Curation.key(it.pick) }
        // Worked score: 3 sources at taste 0.8 give 3 + 1.6 − 1.5 = 3.1, which beats 2 sources at
        // taste 0.5 (2 + 1.0 = 3.0). On a tie `maxByOrNull` keeps the first record.
        val fresh = records.filter {
            it.pick.record && Curation.key(it.pick) != todays && Curation.key(it.pick) !in recent
        }
        // the score favours records shown by more sources and artists near your
        // taste, but holds back the artists you already favour strongly
        val best = fresh.filter { Curation.folded(it.pick.artist) !in mine }
            .maxByOrNull { it.by.size + taste.of(it.pick.artist) * 2 +
                if (taste.of(it.pick.artist) > 0.7) -1.5 else 0.0 }
            ?: return null
        // `since` marks the draw: `heard` only counts plays after it
        runCatching { file.writeText(kept.put("w$week", Curation.key(best.pick))
            .put("since$week", System.currentTimeMillis()).toString()) }
        // A failed write is ignored, so the pick is still returned but may not hold for the week.
        return best
    }

    /** How many of this week's named tracks ([titles] — titles differing only
     *  by a parenthetical count as one on both sides) by [artist] you've played
     *  since the pick was drawn, read from `History`. */
    fun heard(titles: List<String>, artist: String): Int {
        // With no draw this week `since` is 0 and all of history counts.
        val since = kept().optLong("since${week()}", 0)
        // Cutting at " (" lets "Song (Live)" and "Song" count as the same track.
        val named = titles.map { Curation.folded(it).substringBefore(" (") }.toSet()
        // The artist matches when it contains the first 12 folded characters of [artist], so a
        // credit such as "name feat. other" still counts.
        return History.read().filter { it.at >= since &&
            Curation.folded(it.artist).contains(Curation.folded(artist).take(12)) }.map {
            // `distinct` makes repeated plays of one track count once.
            Curation.folded(it.title).substringBefore(" (") }.filter { it in named }.distinct().size
    }

}

/*
 * Shows this week's record as a card whose data moves in one direction. The picks from
 * Picks.records go to RecordClub.of, which either chooses the record to show or makes the card
 * draw nothing. For a shown record, Picks.record resolves the album and YouTube.album loads its
 * tracks off the main thread. RecordClub.heard then counts how many of those track titles this
 * listener has heard. Tapping the cover or the play word resolves the album again, and a short
 * status string in said reports when no album is found.
 */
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
                    Word("play from the start", pixel(14.sp), touch = 8.dp) {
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
