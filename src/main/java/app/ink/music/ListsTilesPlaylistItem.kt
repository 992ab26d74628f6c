/*
 * Draws one lazy-grid cell for a playlist: the index selects an entry of the shared list, cast to
 * Server.Playlist, whose name, count and tap action feed ListTile.
 */
package app.ink.music

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable

// A saved playlist; the user's own playlists can also be renamed.
class ListsTilesPlaylistItem(
    private val items: List<@JvmSuppressWildcards Any?>,
    private val open: (@JvmSuppressWildcards Server.Playlist) -> Unit
) : @Composable (LazyGridItemScope, Int) -> Unit {
    @Composable override fun invoke(scope: LazyGridItemScope, index: Int) {
        val playlist = items[index] as Server.Playlist
        // Subtitle example: count 1 gives "1 song", while 0 or 3 give "0 songs" and "3 songs".
        ListTile(
            playlist.name,
            "${playlist.count} ${if (playlist.count == 1) "song" else "songs"}",
            onClick = { open(playlist) },
            rename = if (playlist.mine) ({ label -> ListsTilesPlaylistMine(playlist, label) }) else null
        ) { ListsTilesPlaylistContent(playlist) }
    }
}
