/*
 * Renders one week of the weekly mix as a Compose column: a heading row, the uppercased title, an
 * optional note, a wrapping row of picks, then a song count with total minutes. Each pick works
 * out its click and audio actions from its own fields. The caller says whether this week is the
 * latest and supplies onLatest to jump back to it.
 */
package app.ink.music

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Lays out a week's heading, title, note, picks and song summary.
@Composable private fun WeekWords(w: Weekly.Week, latest: Boolean, big: Boolean, onLatest: () -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        BasicText(w.heading.uppercase(), style = headline(18.sp))
        Spacer(Modifier.width(14.dp))
        // Empty parts are dropped before joining, so a missing day or the absent latest marker
        // leaves no stray separator.
        BasicText(listOf("vol ${w.week}", Weekly.day(w.date), if (latest) "this week" else "")
            .filter { it.isNotEmpty() }.joinToString("  ·  "), style = pixel(12.sp, Ink.mid))
        // Only older weeks get a link back to the latest one.
        if (!latest) { Spacer(Modifier.width(18.dp)); Word("this week's", style = pixel(12.sp), padding = 6.dp, onClick = onLatest) }
    }
    Spacer(Modifier.height(10.dp))
    BasicText(w.title.uppercase(),
        style = headline(if (big) 64.sp else 48.sp).copy(lineHeight = if (big) 62.sp else 46.sp),
        overflow = TextOverflow.Ellipsis, maxLines = 3)
    if (w.note.isNotEmpty()) {
        Spacer(Modifier.height(14.dp))
        BasicText(w.note.lowercase(),
            style = pixel(14.sp, Ink.ink.copy(alpha = 0.75f)).copy(lineHeight = 23.sp),
            modifier = Modifier.widthIn(max = READ), maxLines = 5, overflow = TextOverflow.Ellipsis)
    }
    Spacer(Modifier.height(20.dp))
    FlowRow(horizontalArrangement = Arrangement.spacedBy(28.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        itemVerticalAlignment = Alignment.CenterVertically) {
        w.picks.forEach { n ->
            // a pick is clickable when it has its own action or a shop link
            val click = n.open ?: n.link?.let { link -> { Ctx.shop(link) } }
            val worthHearing = n.playable && Playback.byId(w.songs, n.id) != null
            // A pick that is hearable among the week's songs but has nostore set is drawn at 72%
            // alpha.
            val bodyCol = if (n.nostore && worthHearing) Ink.ink.copy(alpha = 0.72f) else Ink.ink
            val bodySt = pixel(13.sp, bodyCol).let { if (click != null) it.copy(textDecoration = TextDecoration.Underline) else it }
            val portrait = Artists.artistCover(n.artistId, px = 144)
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                // plays the pick from the week's songs when it is one, otherwise on its own
                val audio = if (!n.playable) null else { {
                    val song = Playback.byId(w.songs, n.id)
                    // A pick not found in the week's songs plays as a one-off essay song; an empty
                    // comment falls back to desc, and the length is readMinutes in milliseconds,
                    // defaulting to 5 × 60,000 = 300,000.
                    if (song != null) Ctx.listen(song) else Playback.essay(Weekly.Song(
                        n.audio, n.name, n.comment.ifEmpty { n.desc },
                        (n.readMinutes ?: 5) * 60_000L, null, n.id, n.cover))
                } }
                // A pick that isn't playable leaves audio null, which disables the toggle.
                AudioToggle(n.id, "", 22.dp, enabled = audio != null, onClick = audio)
                if (portrait != null || Weekly.hasMarkers(n.name)) {
                    Spacer(Modifier.height(3.dp))
                    // The badge letter is the first non-blank character of the name, uppercased,
                    // or '?' for a blank name.
                    ArtistBadge(portrait, seed = n.id, letter = n.name.trim().firstOrNull()?.uppercaseChar() ?: '?',
                        px = 72.dp, onClick = click)
                    Spacer(Modifier.height(4.dp))
                }
                Word(n.name, color = bodyCol, onClick = click, style = bodySt, hugContent = true)
            }
        }
    }
    // Durations are summed in milliseconds and integer-divided, so 3,700,000 ms shows as 61 min.
    BasicText("${w.songs.size} songs  ·  ${w.songs.sumOf { it.duration } / 60_000} min",
        modifier = Modifier.padding(top = 6.dp),
        style = pixel(12.sp, Ink.mid))
    MixProgress("ink weekly")
}
