/*
 * Renders one podcast episode as a clickable row. A plain click plays only this episode, and a
 * right-click stores the pointer offset so the song menu opens there. The title colour and status
 * text depend on whether the episode has been heard and whether it is the one playing. The
 * trailing actions pass the episode to Player and Offline.
 */
package app.ink.music

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// One episode row: its right-click menu, cover, title, and the play, queue and keep actions.
@Composable
private fun EpisodeRow(e: Song, place: Long, withShow: Boolean, on: Boolean, open: (Page) -> Unit) {
    // A negative place marks an episode as heard.
    val heard = place < 0
    // Where a right-click opened the song menu, or null while it is closed.
    var menuAt by remember { mutableStateOf<Offset?>(null) }
    // This interaction source is remembered and paired with a null indication, so clicking the row
    // shows no ripple or highlight.
    val play = remember { MutableInteractionSource() }
    Row(Modifier.fillMaxWidth().clickable(interactionSource = play, indication = null, onClick = felt { Player.play(listOf(e)) }).rightClick { menuAt = it }, verticalAlignment = Alignment.CenterVertically) {
        // The menu is composed only while menuAt holds an offset. Its dismiss callback sets menuAt
        // back to null, which removes the menu on the next recomposition.
        menuAt?.let { at ->
            SongMenu(e, open, null, at, on) { menuAt = null }
        }
        // Rows listed outside their show's page carry the show's cover.
        if (withShow) {
            CoverOf(e, e.album, Modifier.size(56.dp), 160)
            Spacer(Modifier.width(16.dp))
        }
        Column(Modifier.weight(1f)) {
            // A heard episode is dimmed unless it is playing. For example, place -1 with on false
            // gives Ink.dim, while on true keeps Ink.ink.
            BasicText(e.title.uppercase(), style = headline(17.sp, if (heard && !on) Ink.dim else Ink.ink), overflow = TextOverflow.Ellipsis, maxLines = 2)
            Row(Modifier.padding(top = 4.dp)) {
                // The show's name opens its page.
                if (withShow) Word(e.album.lowercase() + " · ", pixel(12.sp, Ink.mid)) { Pods.page(e)?.let(open) }
                // While the episode plays, the status reads "playing" in full ink. Otherwise
                // Pods.said turns the place into the status text.
                BasicText(if (on) "playing" else Pods.said(e, place), style = pixel(12.sp, if (on) Ink.ink else Ink.mid), overflow = TextOverflow.Ellipsis, maxLines = 1)
            }
        }
        Word("play next", pixel(12.sp, Ink.dim), Modifier.padding(start = 16.dp), pad = 8.dp) { Player.playNext(e) }
        Word("add to queue", pixel(12.sp, Ink.dim), Modifier.padding(start = 16.dp), pad = 8.dp) { Player.add(e) }
        // Keeps the episode offline, showing progress while it downloads.
        val kept by Offline.kept.collectAsState()
        val keeping by Offline.keeping.collectAsState()
        // keeping maps episode ids to a download fraction, so n is null when this episode is not
        // downloading.
        val n = keeping[e.id]
        // Kept takes priority over progress. A fraction of 0.375 shows "37%" because toInt
        // truncates.
        Word(if (e.id in kept) "kept" else if (n != null) "${(n * 100).toInt()}%" else "keep", pixel(12.sp, if (e.id in kept) Ink.ink else Ink.dim), Modifier.padding(start = 16.dp), pad = 8.dp) {
            // Tapping a kept episode drops it. Tapping while its download is running does nothing,
            // so a second download never starts.
            if (e.id in kept) Offline.drop(e) else if (n == null) Offline.keep(e)
        }
    }
}
