/*
 * Draws one hidden album as a dimmed, clickable two-line row showing the uppercased title and a
 * hint line, and a click runs openHiddenTubeAlbum built from the open callback and the album.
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
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** A hidden album's row, drawn at half opacity and still clickable. */
internal class AlbumTitleContent(
    private val open: (Page) -> Unit,
    private val album: TubeAlbum
) : @Composable () -> Unit {
    @Composable override fun invoke() {
    Column(
        Modifier.fillMaxWidth().alpha(0.5f)
            .clickable(remember { MutableInteractionSource() }, null, onClick = felt(onClick = remember(open, album) { openHiddenTubeAlbum(open, album) }))
            .padding(vertical = 8.dp)
    ) {
        // With one line and Ellipsis, a long title is cut at the row width and ends in an
        // ellipsis.
        BasicText(album.title.uppercase(), style = headline(20.sp), overflow = TextOverflow.Ellipsis, maxLines = 1)
        BasicText("hidden  ·  right-click to show it", style = pixel(12.sp, Ink.mid), maxLines = 1)
    }
}
}
