/*
 * Draws one playlist row as a SongRow; a tap plays the list's shown songs from this one.
 */
package app.ink.music

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

/** The row content for one song of a playlist page. */
private class ListPageItemContent(
    private val items: List<IndexedValue<Song>>,
    private val id: String,
    private val open: (Page) -> Unit,
    private val order: List<Song>,
    private val covers: State<Boolean>
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable override fun invoke(scope: LazyItemScope, it: Int) {
        // it is the position in the lazy list, while the IndexedValue carries the song's index in
        // the whole list. The trailing lambda hands the whole order list to Player.play.
        val (_, x) = items[it]
        SongRow(x, (x.artist + "  ·  " + x.album).lowercase(), open, order) { Player.play(order, it) }
    }
}
