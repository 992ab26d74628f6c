/*
 * Handles a drop away from the UI thread. play opens any list files and shows the last one on the
 * Swing thread. It reads the remaining paths into songs, and into decides where those songs go.
 */
package app.ink.music

import java.io.File
import javax.swing.SwingUtilities
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

/**
 * What got dropped on the window. An `.inkmusic` list is opened through [ListOut]; the other
 * files are added to the list in [into] when set, otherwise played.
 */
object Dropped {
    private val scope = CoroutineScope(Dispatchers.IO)
    val over = MutableStateFlow(false)
    /** The list a drop goes into, or null to play it. */
    @Volatile
    var into: String? = null


    /** A list page leaving: drops go back to playing, unless another list has taken them since. */
    fun leave(id: String) { if (into == id) into = null }

    /** What the drop means: its songs, with each folder's songs in album order. */
    fun songsOf(paths: List<File>): List<Song> = paths.flatMap { f ->
        if (f.isDirectory) Library.read(f.walkTopDown().filter { it.isFile }.toList())
            .sortedWith(compareBy({ it.albumId }, { it.disc }, { it.track }, { it.path }))
        else Library.read(listOf(f))
    }

    fun play(paths: List<File>): Job = scope.launch {
        // Of the lists dropped, the last one that opens is shown.
        paths.filter { it.name.endsWith(".inkmusic") }.mapNotNull { ListOut.open(it) }.lastOrNull()?.let {
            // The page changes through invokeLater so navigation runs on the Swing event thread,
            // not the IO thread.
            SwingUtilities.invokeLater { Nav.open(Page.List(it.id, it.name)) }
        }
        val songs = songsOf(paths.filterNot { it.name.endsWith(".inkmusic") })
        // into is read once, so the whole drop goes to one destination even if into changes
        // meanwhile.
        val list = into
        when {
            // A drop of only lists, or of files that yield no songs, ends here.
            songs.isEmpty() -> return@launch
            list != null -> HereLists.add(list, songs)
            else -> SwingUtilities.invokeLater { Player.play(songs) }
        }
    }
}
