/*
 * Builds the header item at the top of a list page from the list's id, name, ownership and two
 * observed states: the songs and the kept-song set. The title, song summary and play, mix, step
 * and copy controls appear in order, with the controls shown only once the list has songs, and the
 * add-files row shown only for own lists.
 */
package app.ink.music

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Header item of a list page: the title, the song summary, the play and mix controls,
 *  and for own lists the add-files row. */
@Composable
private fun LazyItemScope.listPageItem(id: String, name: String, mine: Boolean, songs: State<List<Song>?>, keptNow: State<Set<String>?>, onClose: () -> Unit) {
    // Title with a small Heartbeat beside it.
    if (id == "~loved") {
        Row(verticalAlignment = Alignment.CenterVertically) {
            BasicText(name.uppercase(), style = headline(56.sp), maxLines = 2, overflow = TextOverflow.Ellipsis)
            Spacer(Modifier.width(18.dp))
            Heartbeat { BasicText("heart", style = pixel(7.5.sp, Ink.hair)) }
        }
    } else {
        BasicText(name.uppercase(), style = headline(56.sp), maxLines = 2, overflow = TextOverflow.Ellipsis)
    }
    Spacer(Modifier.height(8.dp))
    // Reading both State values here makes the header recompose whenever the songs load or the
    // kept set changes.
    val s = songs.value
    val set = keptNow.value
    // Space taken by kept songs, shown only on the kept list.
    val room = remember(set) { if (id != "ink:kept") "" else " · " + (Offline.bytes() / (1024L * 1024L)) + " mb" }
    // A null list means still loading; otherwise one song reads "1 song" and the total duration is
    // summed over all songs.
    BasicText(if (s == null) "reading" else "${s.size} ${if (s.size == 1) "song" else "songs"} · ${clock(s.sumOf { it.duration })}$room", style = pixel(12.sp, Ink.mid))
    Spacer(Modifier.height(14.dp))
    if (!s.isNullOrEmpty()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            PlayShuffle(s)
            MixWord(name, s, Modifier.padding(start = 24.dp), drop = true)
        }
        // Ids starting with "here:" take this branch first; any other id needs a matching server
        // playlist marked mine.
        if (id.startsWith("here:")) InStepLine("here", id, name)
        else if (Server.playlists.collectAsState().value.any { it.id == id && it.mine }) InStepLine("server", id, name)
        // The copied flag survives recomposition and is shared with listPageCopied.
        val copied = remember { mutableStateOf(false) }
        HeadWords { listPageCopied(s, name, id, onClose, copied) }
    }
    if (mine) Row(Modifier.padding(top = 10.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(26.dp)) {
        // Remembered per id, so the click handler stays the same instance until the list changes.
        val onAdd = remember(id) { { chooseFiles { files -> listPageFiles(id, files) } } }
        Word("add files", pixel(13.sp), pad = 8.dp, onClick = onAdd)
        BasicText("or drop them here", style = pixel(12.sp, Ink.mid))
    }
    MixProgress(name)
    Spacer(Modifier.height(14.dp))
}
