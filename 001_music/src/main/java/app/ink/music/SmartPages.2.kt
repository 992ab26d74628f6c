/*
 * Shows the saved smart playlists from the shared Smart.lists state, each as a tappable uppercase
 * name above a summary line. Every tap goes through the open callback as a Page value.
 */
package app.ink.music

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// SmartRows lists the smart lists and ends with a "new smart playlist" affordance.
@Composable fun SmartRows(open: (Page) -> Unit) {
    // collectAsState recomposes this column whenever Smart.lists emits, so rows follow the current
    // lists.
    val all by Smart.lists.collectAsState()
    Column {
        // When there are no lists, only the final "new smart playlist" row shows.
        all.forEach { l ->
            Column(Modifier.fillMaxWidth().padding(vertical = 8.dp)) {
                // Tapping a name opens that list by its id.
                Word(l.name.uppercase(), headline(20.sp), spacing = 4.dp) { open(Page.Smart(l.id)) }
                BasicText("smart · ${SmartLists.said(l)}", style = pixel(12.sp, Ink.mid))
            }
        }
        // This row passes null to SmartEdit instead of a list id.
        Word("new smart playlist", pixel(13.sp, Ink.mid), Modifier.padding(vertical = 8.dp), spacing = 8.dp) { open(Page.SmartEdit(null)) }
    }
}
