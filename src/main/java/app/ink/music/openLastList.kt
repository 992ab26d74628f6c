/*
 * Parses each dropped list file through ListOut.open, then switches to the page of the last one
 * parsed, posting the switch to the Swing event thread.
 */
package app.ink.music

import java.io.File
import javax.swing.SwingUtilities

/** Opens the last readable `.inkmusic` list among the dropped files; nothing happens when none can be read. */
internal suspend fun openLastList(files: List<File>, open: (Page) -> Unit) {
    // unreadable lists are skipped by ListOut.open returning null
    val mines = files
        .filter { it.name.endsWith(".inkmusic") }
        .mapNotNull { ListOut.open(it) }
    // With readable a.inkmusic and b.inkmusic dropped in that order, only b is opened.
    val mine = mines.lastOrNull()
    if (mine != null) {
        SwingUtilities.invokeLater { open(Page.List(mine.id, mine.name)) }
    }
}
