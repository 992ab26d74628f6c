/*
 * Draws one entry of a shelf: called with the item scope and an index, it reads the Song at that
 * index, shows a square cover over its title and artist, and on tap plays the week's songs from
 * that index.
 */
package app.ink.music

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * A cover with the title and artist under it, sized to the shelf width.
 * Tapping it plays the week's songs, starting at this one.
 */
private class IndexedItem(
    private val items: List<Any?>,
    private val each: Dp,
    private val week: Finds.Week,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // Every entry must be a Song; any other value throws here.
        val song = items[index] as Song
        val tap = remember { MutableInteractionSource() }
        // Keyed on week and index, so a new week or position rebuilds the tap action.
        val play = remember(week, index) { { Player.play(week.songs, index) } }
        // Clicks show no ripple, and play reaches onClick only through felt.
        Column(
            Modifier.width(each).clickable(
                interactionSource = tap,
                indication = null,
                onClick = felt(onClick = play)
            )
        ) {
            // Falls back to the song title when the album is empty.
            val name = song.album.ifEmpty { song.title }
            CoverOf(song, name, Modifier.width(each).aspectRatio(1f), px = 320)
            Spacer(Modifier.height(8.dp))
            UnderCover(song.title, song.artist)
        }
    }
}
