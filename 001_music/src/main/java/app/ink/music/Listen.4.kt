/*
 * Renders a width-capped section listing new lines since a given time, headed by a label from
 * Moment.since. Each line becomes a row whose single interaction source feeds both hover tracking
 * and clicks. Hovering brightens the row's title, and a click calls Fresh.tapped with the line's
 * key before l.go(), with that handler wrapped by felt.
 */
package app.ink.music

import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale

// Draws the "since you were here" section: a heading, then one tappable row per line.
@Composable
private fun SinceYouWereHere(since: Long, lines: List<NewLine>) {
    Column(Modifier.widthIn(max = 640.dp)) {
        // Locale.ROOT keeps the uppercasing the same whatever the device language is set to.
        BasicText(Moment.since(since).uppercase(Locale.ROOT), style = headline(24.sp))
        Spacer(Modifier.height(8.dp))
        lines.forEach { l ->
            val src = remember { MutableInteractionSource() }
            // This is true only while a pointer is over the row, and it picks the title colour
            // below.
            val over by src.collectIsHoveredAsState()
            // hoverable and clickable share src, so one source holds both states. With indication
            // set to null there is no press effect, which leaves the title's brightening as the
            // only visual feedback.
            Row(
                Modifier
                    .fillMaxWidth()
                    .hoverable(src)
                    .clickable(
                        interactionSource = src,
                        indication = null,
                        // Tapping a line dismisses it, then follows it.
                        onClick = felt(onClick = remember(l) { { Fresh.tapped(l.key); l.go() } }),
                    )
                    .padding(vertical = 8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                val style = pixel(14.sp)
                BasicText("+", Modifier.width(24.dp), style = style)
                // weight(1f) gives the text column all the width left after the 24dp marker, so
                // both texts cut off with an ellipsis at the row's edge.
                Column(Modifier.weight(1f)) {
                    BasicText(
                        l.title.uppercase(Locale.ROOT),
                        style = headline(17.sp, if (over) brighter(Ink.ink) else Ink.ink),
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                    )
                    // The line's said text sits under the title in smaller mid-tone type, also
                    // held to a single line.
                    BasicText(
                        l.said,
                        style = pixel(12.sp, Ink.mid),
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                    )
                }
            }
        }
    }
}
