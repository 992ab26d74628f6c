/*
 * builds the menu of things to do with one list and starts imports of picked files. Each export
 * row gets a lambda that writes its file only when tapped. The copy and delete rows show their
 * state through flags: copied belongs to the caller, sure to this menu. A file import goes from
 * onFilesPicked onto the IO dispatcher and into importFiles.
 */
package app.ink.music

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

// the menu under a list: the save-as rows, copying the links, and a delete row for lists kept here
@Composable
private fun ListSaveMenu(
    songs: List<Song>,
    name: String,
    id: String,
    onClose: () -> Unit,
    copied: MutableState<Boolean>,
) {
    CoversWord()

    KeepOffline(songs)

    // keyed on name and songs, these lambdas are rebuilt only when either changes, and ListOut
    // builds nothing until a row is used.
    val txt = remember(name, songs) { { ListOut.save(name, "txt", ListOut.text(songs)) } }
    val csv = remember(name, songs) { { ListOut.save(name, "csv", ListOut.csv(songs)) } }
    val html = remember(name, songs) { { ListOut.save(name, "html", ListOut.html(name, songs)) } }
    // the file name gets ", everywhere" added, so a list called "road" saves as "road,
    // everywhere".
    val htmlAll = remember(name, songs) { { ListOut.save("$name, everywhere", "html", ListOut.htmlAll(name, songs)) } }
    val ink = remember(name, songs) { { ListOut.save(name, "inkmusic", ListOut.inkmusic(name, songs)) } }
    DropWord("save as", dim = true, rows = listOf(
        DropRow("text", null, false, onUse = txt),
        DropRow("a spreadsheet (csv)", null, false, onUse = csv),
        DropRow("a page", null, false, onUse = html),
        DropRow("a page with every service", null, false, onUse = htmlAll),
        DropRow("an .inkmusic file", null, false, onUse = ink),
    ))
    // nothing here sets copied back to false, so the label stays "links copied" until the caller
    // resets it.
    Word(if (copied.value) "links copied" else "copy links", pixel(14.sp, if (copied.value) Ink.ink else Ink.mid),
        gap = 8.dp, onClick = {
            ListOut.copy(ListOut.links(songs))
            copied.value = true
        })
    // any id without the "here:" prefix gets no delete row at all.
    if (id.startsWith("here:")) {
        // only lists kept here can be deleted; the row asks to be sure before it goes
        var sure = remember { mutableStateOf(false) }
        LaunchedEffect(sure.value) {
        }
        // sure is remembered inside this branch, so it starts false again each time the row comes
        // back into composition.
        Word(if (sure.value) "delete it" else "delete list", pixel(14.sp,
            if (sure.value) Ink.ink else Ink.dim), gap = 8.dp, onClick = {
            deleteListClick(id, onClose, sure)
        })
    }
}

/**
 * suspends in whatever coroutine calls it and hands the files to Lists.revealed under the list id.
 */
private suspend fun importFiles(id: String, files: List<Song>) {
    Lists.revealed(id, files)
}

// runs the import off the main thread
private fun onFilesPicked(id: String, files: List<Song>) { CoroutineScope(Dispatchers.IO).launch { importFiles(id, files) } }
