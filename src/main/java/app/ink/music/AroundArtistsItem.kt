/*
 * Draws the artist at an index as a 150 dp column holding a square cover over an "artist" caption.
 * Clicking the column opens that artist's page, with no press indication shown.
 */
package app.ink.music

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

private class AroundArtistsItem(
    private val items: List<Any?>,
    private val open: (Page) -> Unit,
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        // Throws if that entry is not a TubeArtist.
        val who = items[index] as TubeArtist
        // Remembered so the clickable keeps one interaction source across recompositions.
        val source = remember { MutableInteractionSource() }
        Column(
            Modifier.width(150.dp).clickable(
                interactionSource = source,
                indication = null,
                onClick = felt { open(Page.Artist(who.name, who.id)) },
            ),
        ) {
            val face = who.face
            // Keyed on face, so the cover song is rebuilt only when the face changes, and it stays
            // null when there is no face.
            val song = remember(face) {
                who.face?.let { faceSong(who.name, it) }
            }
            CoverOf(song, who.name, Modifier.fillMaxWidth().aspectRatio(1f), 300)
            Spacer(Modifier.height(8.dp))
            UnderCover(who.name, "artist")
        }
    }
}
