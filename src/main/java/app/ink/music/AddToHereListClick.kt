/*
 * Click handler for a here-list: invoking it passes the stored scope, busy and said state, song,
 * onDone and the here-list's name to addToPagePut, along with a block that adds the songs.
 */
package app.ink.music

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

// on click, puts the songs into an existing here-list
class AddToHereListClick(private val mine: HereLists.Mine,
        private val songs: List<Song>,
        private val scope: CoroutineScope,
        private val busy: MutableState<Boolean>,
        private val said: MutableState<String?>,
        private val song: Song,
        private val onDone: () -> Unit) : () -> Unit {
    override operator fun invoke() =
        addToPagePut(scope, busy, said, song, onDone, mine.name) {
            addToHereList(mine, songs)
        }
}
