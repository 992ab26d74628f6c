/*
 * Builds an artist's full-screen "about" reader and three small pure helpers that turn a size,
 * flags and a label into a fade factor, a show/hide decision and a width estimate. ReadingPanel
 * stacks a dimmed backdrop, a bordered column holding a fixed header row, and a scrolling body.
 * Taps on the backdrop or on the close word both call onClose, while taps on the panel itself are
 * consumed.
 */
package app.ink.music

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Clamps castSize to 0..1, then scales it linearly by 0.55 when half is set, or squares it
 * otherwise; for 0.5 that gives 0.275 versus 0.25, and at 1 it gives 0.55 versus 1.
 */
private fun contrast(castSize: Float, half: Boolean): Float {
    val s = castSize.coerceIn(0f, 1f)
    return if (half) s * 0.55f else s * s
}

/**
 * Always false when ok is false, and true whenever showFull is set; otherwise needs fullRevealing
 * off plus either a clamped castSize above 0.82 or a MONOTOMIUM turn, with a null turn counting as
 * neither.
 */
private fun spineShown(
    ok: Boolean,
    showFull: Boolean,
    castSize: Float,
    fullRevealing: Boolean,
    turn: Turn?,
): Boolean =
    ok && (showFull || (!fullRevealing &&
        (castSize.coerceIn(0f, 1f) > 0.82f ||
            turn?.condition == ArtistCondition.MONOTOMIUM)))

/**
 * Estimates label width from font size, counting at least seven glyphs; the 150.sp and 42/44.sp
 * cases match only exactly, so 43.sp uses the default 0.66 factor. Example: "ink" at 20.sp gives 7
 * × 13.2 + 14.4 = 106.8.dp.
 */
private fun widthFor(label: String, size: TextUnit): Dp {
    val blip = size == 150.sp
    val sling = size == 44.sp || size == 42.sp
    val per = size.value * if (blip) 1.0f else if (sling) 0.72f else 0.66f
    val glyphs = label.length.coerceAtLeast(7)
    val pad = size.value * 0.72f * if (blip) 3.8f else 1f
    return (glyphs * per + pad).dp
}

// Full-screen reading panel for an artist's about text.
@Composable
private fun AnimatedVisibilityScope.ReadingPanel(
    about: String,
    name: String,
    from: String?,
    onClose: () -> Unit,
) {
    // Dimmed backdrop; a tap on it closes the panel.
    val veil = remember { MutableInteractionSource() }
    // The click has no indication, so tapping the backdrop closes the panel without a ripple.
    Box(
        Modifier
            .fillMaxSize()
            .background(Ink.black.copy(alpha = 0.86f))
            .clickable(interactionSource = veil, indication = null, onClick = felt(onClick = onClose)),
        contentAlignment = Alignment.Center,
    ) {
        // Split the text into a pull quote and its body paragraphs.
        val (quote, body) = remember(about) { Artists.pullQuote(about) }
        // Splits on blank lines and single newlines, so every line break starts a paragraph;
        // whitespace-only pieces are dropped, and an empty body yields none.
        val paras = remember(body) {
            body.split(Regex("\\n\\s*\\n|\\n")).map { it.trim() }.filter { it.isNotEmpty() }
        }
        // Swallows taps on the panel so they don't reach the backdrop.
        val panel = remember { MutableInteractionSource() }
        // Caps the width at 680.dp on wide screens, and keeps the panel at full height even for
        // short text.
        Column(
            Modifier
                .padding(horizontal = SIDE, vertical = 40.dp)
                .widthIn(max = 680.dp)
                .fillMaxHeight()
                .background(Ink.black)
                .border(1.dp, Ink.line)
                .clickable(interactionSource = panel, indication = null, onClick = {}),
        ) {
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(start = 36.dp, end = 24.dp, top = 22.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
            ) {
                BasicText(
                    "about", style = pixel(12.sp, Ink.mid),
                    modifier = Modifier.weight(1f),
                )
                Word("close", pixel(14.sp), padding = 8.dp, onClick = onClose)
            }
            // Only the inner column scrolls, so the header row with close stays in place.
            val reading = rememberScrollState()
            Column(
                Modifier
                    .fillMaxSize()
                    .verticalScroll(reading)
                    .padding(start = 36.dp, end = 36.dp, top = 18.dp, bottom = 40.dp),
            ) {
                BasicText(name.uppercase(), style = headline(56.sp).copy(lineHeight = 52.sp))
                Spacer(Modifier.height(22.dp))
                // The pull quote and its spacer appear only when one was found.
                if (quote != null) {
                    BasicText(quote.uppercase(), style = headline(26.sp).copy(lineHeight = 30.sp))
                    Spacer(Modifier.height(26.dp))
                }
                paras.forEach { p ->
                    BasicText(
                        p,
                        style = pixel(13.sp, Ink.ink.copy(alpha = 0.8f)).copy(lineHeight = 24.sp),
                    )
                    Spacer(Modifier.height(18.dp))
                }
                // Credits the source only when from is non-null.
                if (from != null) {
                    BasicText(
                        "from $from",
                        style = pixel(12.sp, Ink.mid),
                        modifier = Modifier.padding(top = 6.dp),
                    )
                }
            }
        }
    }
}
