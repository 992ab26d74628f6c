/*
 * Renders one artist cell of a lazy list: the item at the index becomes a square cover built from
 * the artist's face, then a caption, and a click opens the artist. A right click stores the
 * pointer offset, and ArtistMenu is shown there until its dismiss callback clears it.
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
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.dp

/** Artist card: round cover, name below, context menu on right click. */
class ArtistPageItems13Content(
    private val items: List<Any?>,
    private val open: (TubeArtist) -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // Throws ClassCastException if the item at this index is not a TubeArtist.
        val a = items[index] as TubeArtist
        // Null means the menu is closed; a non-null offset is where it opens.
        var menuAt by remember { mutableStateOf<Offset?>(null) }
        Column(
            Modifier.width(150.dp)
                .clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null,
                    onClick = felt { open(a) },
                )
                .rightClick { menuAt = it },
            verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start,
        ) {
            menuAt?.let { o -> ArtistMenu(a.name, o) { menuAt = null } }
            val picture = a.face
            // Keyed on the picture, so the song is rebuilt only when the face changes; with no
            // face the cover gets null.
            val song = remember(picture) {
                picture?.let { faceSong(a.name, it) }
            }
            CoverOf(song, a.name, Modifier.fillMaxWidth().aspectRatio(1f), 300)
            Spacer(Modifier.height(8.dp))
            UnderCover(a.name, "artist")
        }
    }
}
