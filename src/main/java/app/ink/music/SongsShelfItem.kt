/*
 * Draws one shelf entry as a column of fixed width `each`: a square cover, an 8 dp gap, then title
 * and artist below it. The song shown comes from `items`, but a tap plays `songs` from the same
 * index. Both lists must therefore match position for position, or the tapped cover starts a
 * different song.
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

internal class SongsShelfItem(private val items: List<Song>, private val each: Dp, private val songs: List<Song>) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        val s = items[index]
        // Tapping a cover plays the shelf starting at this song.
        Column(
            Modifier.width(each)
                .clickable(remember { MutableInteractionSource() }, null, onClick = felt { SongsShelfPlayAction(songs, index)() })
        ) {
            // The cover is labelled with the album name, or with the song title when the album
            // name is empty.
            CoverOf(
                s,
                s.album.ifEmpty { s.title },
                Modifier.width(each).aspectRatio(1f),
                320,
            )
            Spacer(Modifier.height(8.dp))
            UnderCover(s.title, s.artist)
        }
    }
}
