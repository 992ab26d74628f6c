/*
 * Shows one playlist row for the Listen tab and carries out the copy and rename actions it offers.
 * ListRow draws the row, plays every song on a double-tap and builds a menu whose rename entry
 * appears only for on-device lists or server lists marked as yours. Both duplicateAsYours and
 * renameList pick their target by the "here:" id prefix: HereLists for on-device lists, Server for
 * the rest. Server work runs in a new Dispatchers.IO coroutine, so the caller returns before it
 * finishes.
 */
package app.ink.music

import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

// Copy a playlist into the on-device lists: a "here:" list copies its own songs,
// any other fetches them from the server first.
fun duplicateAsYours(p: Server.Playlist) = CoroutineScope(Dispatchers.IO).launch {
    if (p.id.startsWith("here:")) {
        // If HereLists has no list under this id, the copy is still made, just with no songs.
        val mine = HereLists.of(p.id)
        HereLists.duplicate(p.name, mine?.songs ?: emptyList(), source = p.id)
    } else HereLists.duplicate(p.name, Server.playlist(p.id) ?: emptyList(), source = p.id)
}

// One playlist row, used anywhere in the Listen tab.
@Composable
fun ListRow(p: Server.Playlist, said: String? = null, order: List<String>? = null, onClick: () -> Unit) {
    // The same "here:" prefix test that duplicateAsYours and renameList use to choose their
    // target.
    val here = p.id.startsWith("here:")
    // A list you made that the server currently lists.
    val served = !here && p.mine && Server.playlists.collectAsState().value.any { it.id == p.id }
    // Keyed on p.id, so an open rename box closes when this row starts showing a different
    // playlist.
    var renaming by remember(p.id) { mutableStateOf(false) }
    val picked by ListPicking.picked.collectAsState()
    // A remembered one-element array, so writing the double-tap time does not cause a
    // recomposition the way a state value would.
    val handled = remember { longArrayOf(0L) }
    WithMenu({
        listOfNotNull(
            MI("open") { onClick() },
            // Only a list this phone holds, or one the server lists as yours, takes a new name.
            if (here || served) MI("rename…") { renaming = true } else null,
            MI("+ another playlist") { duplicateAsYours(p); toast(listOf("copied — yours to change", "saved a copy", "another list, your way").random()) },
        )
    }) {
        val player = LocalPlayer.current
        // Rename — the on-device rename for a "here:" list, the server's own rename otherwise.
        if (renaming) NameBox("rename", p.name, "Save") { name ->
            renameList(p.id, name)
            toast(listOf("renamed it", "burned it new", "the mark changed").random())
        }.Show { renaming = false }
        // The first two characters of the name, or the whole name if it is shorter.
        val mark = p.name.take(2)
        SelectStrip(p.id, order, onClick)
        // handled[0] keeps the time of the last double-tap play.
        Row(Modifier.clip(RoundedCornerShape(16.dp)).combinedClickable(onDoubleClick = { handled[0] = System.currentTimeMillis(); player.loadList(p.songs, "here's ${p.name}"); done("play", p.songs, said ?: "$mark — here") }, onClick = onClick, onLongClick = {}).background(if (picked == p.id) INK3 else INK3.copy(0.4f)).padding(10.dp), Arrangement.spacedBy(12.dp), Alignment.CenterVertically) {
            when {
                // A non-empty slug shows a 96-size sticker, which falls back to the mark if the
                // sticker cannot be drawn.
                p.slug.isNotEmpty() -> Sticker(p.slug, Modifier.size(96), color = GREEN, fallback = { Ink(mark, SAGE, size = 48) })
                else -> Ink(mark, SAGE, size = 48)
            }
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Ink("${if (here) "📍" else ""}${p.name}", INK, size = 19, bold = true)
                val n = p.count
                // A 1-based position: with order [a, b, c] and id b, pos is 2, giving "· 2 of 3".
                // An id missing from order, or a null order, drops the suffix.
                val pos = order?.let { val pos = it.indexOf(p.id); if (pos < 0) null else pos + 1 }
                // Where this playlist sits in the screen's order.
                val right = "$n song${if (n == 1) "" else "s"}${if (pos != null) " · $pos of ${order?.size}" else ""}"
                Ink(right, INK2, size = 14)
            }
        }
    }
}

// Rename a playlist: an on-device list ("here:" id) in HereLists, any other on the server.
fun renameList(id: String, name: String) {
    // The on-device rename completes before this returns. The server rename is only launched, and
    // its result is not reported back.
    if (id.startsWith("here:")) HereLists.rename(id, name)
    else CoroutineScope(Dispatchers.IO).launch { Server.renamePlaylist(id, name) }
}
