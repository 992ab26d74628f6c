/*
 * Draws a 150 dp wide tile for items[index]: a square cover, an 8 dp gap, then its title and
 * artist. Tapping the tile plays songs from the same index.
 */
package app.ink.music

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun LazyItemScope.BecauseYouLovedItem(
    items: List<Song>,
    songs: List<Song>,
    index: Int,
) {
    // Throws if index is outside items, so the caller must pass a valid lazy-list position.
    val s = items[index]
    // The interaction source is remembered so it survives recomposition, and with indication null
    // taps show no ripple.
    val source = remember { MutableInteractionSource() }
    // The click plays from songs, not items, so both lists must share positions for the tapped
    // tile to match what starts playing.
    Column(
        modifier = Modifier
            .width(150.dp)
            .clickable(interactionSource = source, indication = null, onClick = felt { Player.play(songs, index) }),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Falls back to the song title when the album name is empty
        val sequence = s.album.ifEmpty { s.title }
        CoverOf(
            s,
            sequence,
            Modifier
                .fillMaxWidth()
                .aspectRatio(1f),
            300
        )
        Spacer(Modifier.height(8.dp))
        UnderCover(s.title, s.artist)
    }
}
