/*
 * Lays out a headliner block: a square, tappable artist picture sized from the available width,
 * beside a column with the name, an optional audience line, an optional pull quote and the
 * actions. The page callback is shared by the picture tap and the "their page" word. A
 * graphics-layer helper fades and slides a bill name in as an Animatable runs from 0 to 1.
 */
package app.ink.music

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Headliner's body: the picture beside the name, the audience, a pull quote and the two actions. */
@Composable
private fun BoxWithConstraintsScope.headlinerContent(page: () -> Unit, name: String, info: ArtistInfo?, played: Boolean) {
    // Picture side: just under half the width, capped at 300dp
    val side = minOf(maxWidth * 0.48f, 300.dp)
    Row(verticalAlignment = Alignment.Bottom) {
        // At 400dp wide the picture is 192dp square; from 625dp wide upward the 300dp cap takes
        // over.
        Box(
            Modifier.size(side).clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                onClick = felt(action = page),
            ),
        ) {
            ArtistPicture(name, info, side)
        }
        Spacer(Modifier.width(20.dp))
        // Weight 1 gives the text column whatever width the picture and spacer leave.
        Column(Modifier.weight(1f)) {
            if (played) BasicText("you play them", style = pixel(12.sp))
            WholeWords(name.uppercase(), headline(36.sp).copy(lineHeight = 36.sp), 3)
            info?.audience?.takeIf { it.isNotEmpty() }?.let {
                // Lowercasing first lets the replace match "Monthly Audience" in any case, so "12K
                // Monthly Audience" becomes "12k a month".
                BasicText(it.lowercase().replace("monthly audience", "a month"), style = pixel(12.sp, Ink.mid))
            }
            // Keyed on about, so the pull quote is recomputed only when that text changes; quote
            // is null whenever info is null.
            val quote = info?.let { remember(it.about) { Artists.pullQuote(it.about).first } }
            if (quote != null) {
                Spacer(Modifier.height(10.dp))
                BasicText(
                    quote.lowercase(),
                    style = pixel(13.sp, Ink.ink.copy(alpha = 0.75f)).copy(lineHeight = 20.sp),
                    maxLines = 4,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            Spacer(Modifier.height(12.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(22.dp), verticalAlignment = Alignment.Top) {
                // The play action shows only when a non-empty top list exists.
                info?.top?.takeIf { it.isNotEmpty() }?.let { top ->
                    Word("play", pixel(14.sp), gap = 8.dp) { Player.play(top) }
                }
                Word("their page", pixel(14.sp, Ink.mid), gap = 8.dp, onClick = page)
            }
        }
    }
}

/**
 * Runs inside a graphics layer, whose density lets toPx convert the drift.
 */
private fun GraphicsLayerScope.billNameLayer(shown: Animatable<Float, AnimationVector1D>) {
    alpha = shown.value                          // fade...
    // At shown 0.5 the name sits 0.3 of the drift below rest; at 1 the offset is zero.
    translationY = (1f - shown.value) * Motion.drift.toPx() * 0.6f  // ...and settle
}
