/*
 * Renders one station tile as a column of a square cover, a gap, the lowercased song title and a
 * caption. Tapping the tile runs StationsPlayAction with the whole list and this tile's index.
 */
package app.ink.music

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import java.util.Locale

internal class StationItemContent(
    private val shownList: List<Shown>,
    private val index: Int,
    private val shown: Shown,
    private val has: Boolean,
) {
    /**
     * The interaction source is remembered so it survives recomposition, and the null indication
     * means taps draw no ripple.
     */
    @Composable
    operator fun invoke() = Column(
        Modifier
            .clickable(remember { MutableInteractionSource() }, null, onClick = felt { StationsPlayAction(shownList, index)() }),
    ) {
        StationCover(shown.song, Modifier.fillMaxWidth().aspectRatio(1f))
        Spacer(Modifier.height(8.dp))
        // Locale.ROOT keeps lowercasing the same whatever the device language.
        BasicText(shown.song.title.lowercase(Locale.ROOT), style = pixel(13.sp), overflow = TextOverflow.Ellipsis, maxLines = 1)
        // Joins a non-empty said and "kept" (when has is true) with a middle dot, so said "rock"
        // and has true give "rock · kept", and neither gives an empty caption.
        BasicText(
            listOfNotNull(shown.said.ifEmpty { null }, if (has) "kept" else null).joinToString(" · "),
            style = pixel(12.sp, Ink.mid),
            overflow = TextOverflow.Ellipsis,
            maxLines = 2,
        )
    }
}
