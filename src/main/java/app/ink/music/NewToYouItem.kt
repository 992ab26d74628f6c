/*
 * Renders one fixed-width, tappable card of a lazy list for the suggestion at a given index: a
 * square artist image or name cover, then the name and a source line. The list and the open
 * callback are fixed at construction, and the lazy list calls invoke for each index it shows.
 */
package app.ink.music

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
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

/**
 * One entry of the "new to you" row: the artist's face (or a name cover when there is none),
 * followed by the artist name and where the suggestion came from.
 */
class NewToYouItem(
    private val items: List<Discover.New>,
    private val open: (Discover.New) -> Unit,
) {

    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // index must lie in 0 until items.size, or this lookup throws IndexOutOfBoundsException.
        val n = items[index]
        Column(
            Modifier.width(150.dp).clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                onClick = felt { open(n) }
            )
        ) {
            // rememberFace may return null, and both branches fill the 150 dp width at a 1:1
            // ratio, so cards line up whether or not an image exists.
            val face = rememberFace(n.artist.name, n.artist.face)
            if (face != null) {
                Dithered(
                    face,
                    Modifier.fillMaxWidth()
                        .aspectRatio(1F),
                    300
                )
            } else {
                Box(
                    Modifier.fillMaxWidth()
                        .aspectRatio(1F)
                ) {
                    NameCover(n.artist.name, 150.dp)
                }
            }
            Spacer(Modifier.height(8.dp))
            // The source is lowercased, so a via of "Radio" shows as "via radio".
            UnderCover(n.artist.name, "via ${n.via.lowercase()}")
        }
    }
}
