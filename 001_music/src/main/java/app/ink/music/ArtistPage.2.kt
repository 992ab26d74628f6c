/*
 * Shows an artist's name as a headline sized to fill a given width, and a reading overlay that
 * fades in and out with an open flag. BigName measures the upper-cased name once at 100sp and
 * scales that to the room, falling back to a marquee when the fitted size is too small.
 */
package app.ink.music

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.layout
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.sp

// Declared elsewhere in this file and used here:
//   private fun readingDisposableEffect(open: Boolean, onClose: () -> Unit, scope: DisposableEffectScope): DisposableEffectResult
//   @Composable private fun readingContent(onClose: () -> Unit, about: String, name: String, from: String, scope: AnimatedVisibilityScope)
//   private fun bigNameMeasure(size: Float, scope: MeasureScope, measurable: Measurable, constraints: Constraints): MeasureResult
@Composable
private fun Reading(open: Boolean, name: String, about: String, from: String, onClose: () -> Unit) {
    // Keyed on open, so each toggle disposes the previous effect before running again with the new
    // value.
    DisposableEffect(open) { readingDisposableEffect(open, onClose, this) }
    // Content stays composed while the 140ms exit fade runs, and enters more slowly, over 260ms.
    AnimatedVisibility(
        visible = open,
        enter = fadeIn(tween(260, easing = Motion.expo)),
        exit = fadeOut(tween(140)),
    ) { readingContent(onClose, about, name, from, this) }
}

@Composable
private fun BigName(name: String, room: Dp) {
    val measurer = rememberTextMeasurer()
    // Density turns room into pixels so that it divides by the measured pixel width.
    val density = LocalDensity.current
    // font size (sp) at which the upper-cased name fills the room, measured against 100sp
    val size = remember(name, room) {
        // Width grows in proportion to font size, so room/width×100 is the fitting size; e.g. a
        // 360px room and 900px width give 40sp, while 100px gives 360, capped at 230.
        measurer.measure(name.uppercase(), headline(100.sp), softWrap = false, maxLines = 1).size.width
            .let { w -> with(density) { room.toPx() } / w * 100f }
            .coerceAtMost(230f)
    }
    // Below 72 the marquee runs at a fixed 120sp instead of the fitted size.
    if (size < 72f) {
        // even the smallest head still won't fit; the marquee keeps it a headline
        Marquee(name, Marquees.on.collectAsState().value, Modifier.fillMaxWidth(), size = 120.sp)
    } else {
        // one line at the fitted size, laid out against that size
        BasicText(
            name.uppercase(),
            style = headline(size.sp),
            modifier = Modifier.layout { measurable, constraints ->
                bigNameMeasure(size, this, measurable, constraints)
            },
            softWrap = false,
            maxLines = 1,
        )
    }
}
