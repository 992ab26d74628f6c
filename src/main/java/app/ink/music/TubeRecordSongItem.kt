/*
 * Draws one track row of a lazy list, deriving its number, artist label and cover flag from shared
 * state before handing them to SongRow.
 */
package app.ink.music

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

private class TubeRecordSongItem(
    private val items: List<Song>,
    private val songs: List<Song>,
    private val playlist: Boolean,
    private val shown: List<Song>,
    private val find: MutableState<String>,
    private val a: TubeAlbum,
    private val covers: State<Boolean>,
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        val x = items[index]
        // While a search is typed, rows are numbered by position in songs, so a match that is
        // songs[4] shows 5 at any index.
        val n = if (find.value.isBlank()) "${index + 1}"
        else "${songs.indexOf(x) + 1}"
        // A track shows its artist only when it differs from the album's.
        val artist = x.artist.takeUnless { it == a.artist }?.lowercase()
        // Keyed on shown and index so the tap action is rebuilt when the visible list changes.
        val tap = remember(shown, index) { TubeRecordSongAction(call = shown, at = index) }
        SongRow(
            song = x,
            subtitle = listOfNotNull(n, artist).joinToString(" · "),
            songs = shown,
            onClick = tap,
        )
    }
}
