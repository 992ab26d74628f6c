/*
 * Draws a clickable artist tile whose cover comes from the artist's info, loaded as a stream, and
 * fades the whole tile when it is off.
 */
package app.ink.music

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** An artist tile: a cover built from the artist's photo and the lowercase name, dimmed when off. */
@Composable
private fun Face(name: String, on: Boolean, modifier: Modifier, onClick: () -> Unit) {
    // Starts as null and restarts collection whenever the name changes, so a reused tile never
    // keeps another artist's info.
    val info by produceState<ArtistInfo?>(null, name) { Artists.of(name).collect { value = it } }
    // Stays null until info with a photo arrives; the result is rebuilt only when the photo
    // changes.
    val shown = info?.photo?.let { remember(it) { faceSong(name, it, true) } }
    // Passing no indication turns off the press ripple.
    Column(modifier.alpha(if (on) 1f else 0.45f)
        .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null,
            onClick = felt(onClick = onClick))) {
        // The cover is square at full width.
        CoverOf(shown, name, Modifier.fillMaxWidth().aspectRatio(1f), 300)
        // Long names are cut to one line with an ellipsis.
        BasicText(name.lowercase(), Modifier.padding(top = 6.dp), pixel(12.sp, if (on) Ink.ink else Ink.mid),
            overflow = TextOverflow.Ellipsis, maxLines = 1)
    }
}
