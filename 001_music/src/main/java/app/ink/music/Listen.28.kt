/*
 * Builds a playlist row for a Compose lists screen, and holds the handlers behind that screen for
 * focus, text edits, deleting picked lists, the menu position, and making or importing lists. Row
 * state lives in MutableState values that callers pass in, so each handler only writes that state
 * or calls HereLists, ListPicking or Server. Import and file-opening work is launched on a new IO
 * coroutine scope, so open may run off the main thread.
 */
package app.ink.music

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Draws one playlist row. The row gets drag handling when it is a Here row with an order, and a
 * click routed through listRowClickHandler with the shared handled array and the renaming state.
 * Below that it shows either the rename field or the uppercased name, then a subtitle.
 */
@Composable
private fun listRowContent(
    handled: LongArray,
    renaming: MutableState<Boolean>,
    p: Server.Playlist,
    here: Boolean,
    order: List<String>?,
    said: String?, picked: androidx.compose.runtime.State<Set<String>>, onClick: () -> Unit
) {
    Column(
        modifier = Modifier.fillMaxWidth()
            // Only Here rows with an order get the pointer handler.
            .then(if (here && order != null)
                Modifier.pointerInput(p.id, order) {
                    // Keyed on p.id and order, this block restarts with a fresh detectDragHandler
                    // whenever either changes; handled is also passed to the click handler.
                    detectDragHandler(p, order, handled)
                } else Modifier)
            .clickable(
                interactionSource = remember { MutableInteractionSource() }, indication = null,
                onClick = felt { listRowClickHandler(handled, onClick, renaming) }
            )
            .padding(vertical = 8.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Finishing a rename goes to listRowRenameDone, and cancelling only clears renaming.
        if (renaming.value) RenameField(p.name, { listRowRenameDone(p, renaming, it) }) { renaming.value = false }
        else BasicText(
            p.name.uppercase(),
            // Once something is picked, the rows that are not picked fade to mid.
            style = headline(20.sp,
                if (picked.value.isNotEmpty() && p.id !in picked.value) Ink.mid else Ink.ink
            ),
            maxLines = 1, overflow = TextOverflow.Ellipsis
        )
        // When said is non-null it replaces the whole subtitle; otherwise a picked list of three
        // shared with you reads "3 songs   shared with you   picked".
        BasicText(
            said ?: ("${p.count} ${if (p.count == 1) "song" else "songs"}" +
                (if (p.mine) "" else "   shared with you") + (if (p.id in picked.value) "   picked" else "")),
            style = pixel(12.sp, Ink.mid)
        )
    }
}

// Losing focus after the field once had it ends the rename.
private fun renameFieldFocusChanged(
    f: FocusState,
    had: MutableState<Boolean>,
    name: String,
    onCancel: () -> Unit,
    onDone: (String) -> Unit,
    over: MutableState<Boolean>,
    value: MutableState<TextFieldValue>
) {
    // The had flag records that focus arrived once, so the unfocused event before the field is
    // focused does not end the rename.
    if (f.isFocused) had.value = true
    else if (had.value) renameDone(name, onCancel, onDone, over, value)
}

private fun renameFieldValueChange(value: MutableState<TextFieldValue>, newValue: TextFieldValue) {
    value.value = newValue
}

// The first tap only asks for certainty; the second deletes every picked list.
private fun pickedListsDelete(lists: List<HereLists.Mine>, sure: MutableState<Boolean>) {
    if (!sure.value) {
        sure.value = true
    } else {
        // Every list passed in is deleted before the picking is cleared; sure is not reset here.
        lists.forEach { HereLists.delete(it.id) }
        ListPicking.clear()
    }
}

private fun listsPageMenuAt(menuAt: MutableState<Offset>, offset: Offset) {
    menuAt.value = offset
}

private fun listsPageNew(open: (Page) -> Unit, hereLists: State<List<HereLists.Mine>>) {
    // The list is made from listsPageFresh over the current Here lists with no files, then opened
    // by its id and name.
    val m = HereLists.make(listsPageFresh(hereLists), emptyList())
    open(Page.List(m.id, m.name))
}

private fun listsPageOpenFiles(files: List<Any>, open: (Page) -> Unit) {
    CoroutineScope(Dispatchers.IO).launch {
        // Open is called only for a non-null entry, on whatever thread the import calls back on.
        Server.localImportFiles(files) { entry -> if (entry != null) open(Page.Playlist(entry, PLLIST_MINE)) }
    }
}

private fun listsPageImportNew(files: List<Any>, hereLists: State<List<HereLists.Mine>>, open: (Page) -> Unit) {
    // Unlike listsPageNew, the list is made with the files inside an IO coroutine, so open is
    // called off the main thread.
    CoroutineScope(Dispatchers.IO).launch {
        val m = HereLists.make(listsPageFresh(hereLists), files)
        open(Page.List(m.id, m.name))
    }
}
