/*
 * Builds a list from the songs found in the dropped files with HereLists.make, then opens it on
 * the Swing event thread.
 */
package app.ink.music

import androidx.compose.runtime.State
import java.io.File
import javax.swing.SwingUtilities

/** Makes a new list from the songs in the dropped files and opens it; nothing happens when no song was found. */
internal suspend fun openMadeList(files: List<File>, hereLists: State<List<HereLists.Mine>>, open: (Page) -> Unit) {
    val songs = Dropped.songsOf(files)
    // An empty result skips make, so an empty list is never created.
    if (songs.isNotEmpty()) {
        val m = HereLists.make(listsPageFresh(hereLists), songs)
        SwingUtilities.invokeLater { open(Page.List(m.id, m.name)) }
    }
}
