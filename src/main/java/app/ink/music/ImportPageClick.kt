/*
 * Click handler for one of your spotify playlists on the import page: invoking it hands the list
 * and the page's states to importPagePick, which reads its songs and makes it the chosen one.
 */
package app.ink.music

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope

// on click, reads that spotify playlist; the pass is read at the tap
class ImportPageClick(private val t: SpotifyLibrary.Theirs,
        private val scope: CoroutineScope,
        private val pass: State<SpotifyCanvas.Pass?>,
        private val reading: MutableState<Int?>,
        private val said: MutableState<String?>,
        private val chosen: MutableState<SpotifyLibrary.Listed?>,
        private val fromSpotify: MutableState<String?>) : () -> Unit {
    override operator fun invoke() {
        importPagePick(t, scope, pass.value, reading, said, chosen, fromSpotify)
    }
}
