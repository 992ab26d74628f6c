/*
 * Builds the page for one week, taking its width from the surrounding BoxWithConstraints so it can
 * choose a side-by-side or stacked header and one to three song columns. The shared chosen state
 * is cleared from the words block and handed to the shelf, which links this page to the week being
 * picked. A tapped song sends the whole week's list and that song's index to Player.
 */
package app.ink.music

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale

/** The body of one week: its cover and words, the marquee of artists, the songs laid out in
 *  columns, then the shelf of the other volumes. */
@Composable
private fun BoxWithConstraintsScope.WeeklyPage(
    w: Weekly.Week,
    latest: Boolean,
    chosen: MutableState<Int?>,
    weeks: State<List<Weekly.Week>>,
) {
    val room = maxWidth
    // The cover takes 36% of the width but never more than 360dp; at 900dp that is 324dp. The side
    // value is only used on a wide page, since a narrow cover fills the full width.
    val side = minOf(room * 0.36f, 360.dp)
    val wide = room >= 820.dp

    Column {
        Row(verticalAlignment = Alignment.Bottom) {
            Box(Modifier.size(if (wide) side else room)) {
                WeekCover(w, Modifier.fillMaxSize())
            }
            // On a wide page the words sit beside the cover.
            if (wide) {
                Spacer(Modifier.width(40.dp))
                Column(Modifier.weight(1f)) {
                    WeekWords(w, latest, true, { chosen.value = null })
                }
            }
        }
        // On a narrow page the words go under the cover.
        if (!wide) {
            Spacer(Modifier.height(18.dp))
            WeekWords(w, latest, false, { chosen.value = null })
        }
        Spacer(Modifier.height(26.dp))

        // The lead artist of each song, once each.
        val names = remember(w) {
            w.songs.map { it.artist.substringBefore(",").trim() }.distinct().joinToString("  ·  ")
        }
        Marquee(names, Marquees.on.collectAsState().value, Modifier.fillMaxWidth(), 60.sp)
        Spacer(Modifier.height(22.dp))

        // A page 1100dp or wider gets three columns, 820dp to 1099dp gets two, and anything
        // narrower gets one.
        val across = if (room >= 1100.dp) 3 else if (wide) 2 else 1
        // Ceiling division, so every song fits: 10 songs across 3 columns gives per = 4 and chunks
        // of 4, 4 and 2.
        val per = (w.songs.size + across - 1) / across
        Row(horizontalArrangement = Arrangement.spacedBy(36.dp)) {
            // With no songs per is 0, and chunked rejects a size below 1, so it is raised to 1.
            w.songs.chunked(per.coerceAtLeast(1)).forEachIndexed { c, col ->
                Column(Modifier.weight(1f)) {
                    col.forEachIndexed { r, s ->
                        // The song's place in the whole week, counting down each column in turn.
                        val n = c * per + r
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            BasicText(
                                (n + 1).toString().padStart(2, '0'),
                                Modifier.width(40.dp),
                                headline(20.sp, Ink.mid),
                            )
                            CoverOf(s, s.album.ifEmpty { s.title }, Modifier.size(44.dp), 120)
                            Spacer(Modifier.width(12.dp))
                            Box(Modifier.weight(1f)) {
                                // The index n matches the song's position in w.songs because the
                                // chunks keep list order. With per = 4, the third song of the
                                // second column has n = 6 and shows as 07.
                                SongRow(s, sub = s.artist.lowercase(Locale.ROOT)) { Player.play(w.songs, n) }
                            }
                        }
                    }
                }
            }
            // Fill the unused columns so the used ones keep their width.
            repeat(across - w.songs.chunked(per.coerceAtLeast(1)).size) {
                Spacer(Modifier.weight(1f))
            }
        }

        // Weeks are matched by their week field. If only this week is loaded, the label and shelf
        // are left out.
        val before = weeks.value.filter { it.week != w.week }
        if (before.isNotEmpty()) {
            Spacer(Modifier.height(26.dp))
            Label(if (latest) "the volumes before" else "every volume")
            Shelf(gap = 16.dp) { weekShelf(before, chosen) }
        }
    }
}
