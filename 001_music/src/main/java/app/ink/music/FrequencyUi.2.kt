/*
 * Builds a side panel of the music screen from shared player and frequency state, in up to three
 * stacked parts. When coming is true, it lists up to eight queued songs after the one playing, and
 * tapping a row jumps the player to that song. Next it shows tiles for stuck words, which are read
 * off the main thread and reloaded whenever YourFrequency.first changes. Last, it lists up to
 * eight passed songs that can be played again.
 */
package app.ink.music

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.runtime.collectAsState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.Locale

@Composable
private fun FrequencySide(on: Boolean, coming: Boolean) {
    val first by YourFrequency.first.collectAsState()
    if (coming) {
        val queue by Player.queue.collectAsState()
        val now by Player.now.collectAsState()
        BasicText(said("coming up"), style = label())
        // With nothing playing, at is -1, so the list stays empty.
        val at = now?.index ?: -1
        // Only the songs after the one playing, and only while on.
        val next = if (on && at >= 0) queue.drop(at + 1).take(8) else emptyList()
        val starting by YourFrequency.starting.collectAsState()
        // Order matters: real songs win, then the Finding placeholder while on or still starting,
        // and otherwise a hint.
        when {
            next.isNotEmpty() -> next.forEachIndexed { k, song ->
                Row(Modifier.fillMaxWidth().padding(top = 14.dp).pointerHoverIcon(PointerIcon.Hand).clickable(remember { MutableInteractionSource() }, null, onClick = felt { Player.jump(at + 1 + k) }), verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        BasicText(song.title.uppercase(Locale.ROOT), style = headline(18.sp), overflow = TextOverflow.Ellipsis, maxLines = 1)
                        BasicText(said(song.artist.lowercase(Locale.ROOT)), style = label(Ink.mid), overflow = TextOverflow.Ellipsis, maxLines = 1)
                    }
                    // A null lane draws no label; "yours" is drawn in Ink.ink and every other lane
                    // in Ink.mid.
                    YourFrequency.laneOf(song)?.let { BasicText(said(it), Modifier.padding(start = 16.dp), style = label(if (it == "yours") Ink.ink else Ink.mid)) }
                }
            }
            on || starting -> Finding()
            else -> BasicText(said("play, and what it finds shows here"), Modifier.padding(top = 14.dp), style = label(Ink.dim))
        }
    }
    // Keyed on first, so a change restarts the load; until it finishes, stuck is empty and the
    // section is hidden.
    val stuck by produceState(initialValue = emptyList<String>(), first) { value = withContext(Dispatchers.IO) { stuckWords() } }
    if (stuck.isNotEmpty()) Column(Modifier.padding(top = if (coming) 32.dp else 18.dp)) {
        BasicText(said("found here, now yours"), style = label())
        // The tiles are larger and more of them fit when the coming list is shown.
        val side = if (coming) 88.dp else 64.dp
        Row(Modifier.padding(top = 10.dp), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
            stuck.take(if (coming) 6 else 5).forEachIndexed { k, name -> FoundTile(name, k, side) }
        }
        // Counts only the hidden rest: nine stuck words with coming true show six tiles and "and 3
        // more".
        if (stuck.size > if (coming) 6 else 5) BasicText(said("and ${stuck.size - if (coming) 6 else 5} more"), Modifier.padding(top = 8.dp), style = label(Ink.mid))
    }
    val passed by YourFrequency.passed.collectAsState()
    if (passed.isNotEmpty()) Column(Modifier.padding(top = 18.dp)) {
        BasicText(said("passed by"), style = label())
        passed.take(8).forEach { song ->
            Word(said("${song.title} - ${song.artist}".lowercase(Locale.ROOT)), label(Ink.mid), Modifier.padding(top = 6.dp), minTouch = 3.dp) { YourFrequency.playPassed(song) }
        }
    }
}
