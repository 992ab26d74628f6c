/*
 * Builds the per-index item lambda for a lazy artist row. The index picks an artist from items, so
 * it must be in range. The item is a 150dp column that runs open through felt when tapped, with no
 * press indication. It shows a square cover built from a song derived from the artist's face, then
 * the name with a fixed "artist" subtitle.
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

/** Listen artist row item: a square cover built from the artist's face with the name
 *  under it; tapping opens the artist. */
@Composable
fun ListenArtistItemContent(items: List<TubeArtist>, open: (TubeArtist) -> Unit): @Composable LazyItemScope.(Int) -> Unit = { index ->
    val artist = items[index]
    Column(
        modifier = Modifier
            .width(150.dp)
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                onClick = felt { open(artist) },
            ),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        val face = artist.face
        // Keyed on face so the song is rebuilt only when the face changes; a null face gives a
        // null song, so CoverOf gets no song.
        val song = remember(face) { face?.let { f -> faceSong(artist.name, f) } }
        CoverOf(
            song = song,
            name = artist.name,
            modifier = Modifier.fillMaxWidth().aspectRatio(1f),
            300,
        )
        Spacer(Modifier.height(8.dp))
        UnderCover(title = artist.name, sub = "artist")
    }
}
