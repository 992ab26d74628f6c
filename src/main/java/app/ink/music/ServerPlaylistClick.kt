/*
 * Click handler for a server playlist: invoking it forwards the stored scope, busy and said state,
 * song and onDone to addToPagePut, with the playlist name as the label.
 */
package app.ink.music

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

// on click, puts the songs into an existing server playlist
class ServerPlaylistClick(private val pl: Server.Playlist,
                          private val songs: List<Song>,
                          private val scope: CoroutineScope,
                          private val busy: MutableState<Boolean>,
                          private val said: MutableState<String?>,
                          private val song: Song,
                          private val onDone: () -> Unit) : () -> Unit {
    override operator fun invoke() =
        addToPagePut(scope, busy, said, song, onDone, pl.name) {
            // Every song is tried even after a failure, because map runs all adds before all
            // checks them.
            addSongsToServerPlaylist(pl, songs)
        }
}
