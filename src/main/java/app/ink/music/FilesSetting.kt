/*
 * The files row: the folders the library reads, each of which can be taken away while another
 * stays, a folder added, or all of them swapped for one. Every change goes through Library, which
 * keeps the list and reads the folders again; folderAt moving tells this row to redraw.
 */
package app.ink.music

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** The folders your own songs are read from. */
@Composable
fun FilesSetting() {
    val at by Library.folderAt.collectAsState()
    val songs by Library.songs.collectAsState()
    // Library.folders is read from its file, so it is read again only when folderAt moves.
    val folders = remember(at) { Library.folders }
    val mine = remember(songs) { songs.count { !it.server } }
    SettingHead("YOUR FILES")
    BasicText("the folders on this computer your songs are read from, and read again as they change", style = pixel(12.sp, Ink.mid))
    Spacer(Modifier.height(12.dp))
    for (f in folders) {
        Row(Modifier.padding(bottom = 6.dp), verticalAlignment = Alignment.CenterVertically) {
            BasicText(Library.said(f), Modifier.weight(1f), pixel(14.sp))
            // The last folder stays: Library.remove keeps at least one.
            if (folders.size > 1) Word("take it away", pixel(14.sp, Ink.mid), Modifier, 8.dp) { Library.remove(f) }
        }
    }
    BasicText(if (mine > 0) "$mine songs" else "no songs found there yet", style = pixel(12.sp, Ink.mid))
    Row(Modifier.padding(top = 12.dp), verticalAlignment = Alignment.CenterVertically) {
        Word("ADD A FOLDER", headline(28.sp), Modifier.padding(end = 26.dp), 8.dp) { chooseFolder { Library.add(it) } }
        Word("choose one instead", pixel(14.sp, Ink.mid), Modifier, 8.dp) { chooseFolder { Library.choose(it) } }
    }
}
