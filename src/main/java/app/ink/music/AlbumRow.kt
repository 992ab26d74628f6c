/*
 * Draws one full-width album row, title above artist, that opens the album's Page.Tube on tap. The
 * click handler is wrapped in felt, and indication is null with a remembered interaction source,
 * so taps show no ripple.
 */
package app.ink.music

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** A row for a [TubeAlbum]: title over artist, no art. */
@Composable
private fun AlbumRow(open: (Page) -> Unit, t: TubeAlbum) =
    Column(Modifier.fillMaxWidth().clickable(
        interactionSource = remember { MutableInteractionSource() },
        indication = null,
        onClick = felt { open(Page.Tube(t)) }
    ).padding(vertical = 8.dp)) {
        // The title is uppercased and kept to one line, ending in an ellipsis when too long.
        BasicText(t.title.uppercase(), style = headline(20.sp), maxLines = 1,
            overflow = TextOverflow.Ellipsis)
        BasicText(t.artist.lowercase(), style = pixel(12.sp, Ink.mid), maxLines = 1,
            overflow = TextOverflow.Ellipsis)
    }
