/*
 * Top-level helpers for the Year screen. Record rows route taps to a caller-supplied page opener.
 * Listener totals add selected list entries. Each sounded-share row fades and slides into place,
 * driven by its row index.
 */
package app.ink.music

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// This file holds one slice of the Year screen's top-level helpers: building
// clickable record rows, a listener-hours total, the sounded-share rows and
// their animated entry.

// Makes a record row open its album, but only when that album is in the library.
private fun Modifier.recordsOpens(
    open: (Page) -> Unit,
    s: Song,
): Modifier =
    if (Library.albums.value.any { it.id == s.albumId }) {
        // Passing indication = null means a tap opens the record page without any ripple or
        // highlight.
        clickable(interactionSource = MutableInteractionSource(), indication = null) {
            open(Page.Record(s.albumId))
        }
    } else {
        // The modifier chain is returned unchanged, so the row stays inert.
        this
    }

/**
 * Adds the entries at the given indices, for example listOf(5L, 7L, 9L).listenerSum(0, 2) is 14;
 * no indices gives 0, and an index outside the list throws.
 */
private fun List<Long>.listenerSum(vararg h: Int): Long {
    var t = 0L
    for (i in h) t += this[i]

    return t
}

@Composable
private fun soundedPart(
    i: Int,
    color: Color,
    word: String,
    share: Float,
    said: String,
) {
    Row(Modifier.padding(vertical = 5.dp).coming(i), verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.size(10.dp).background(color))
        Spacer(Modifier.width(12.dp))
        BasicText(word, Modifier.width(110.dp), pixel(13.sp))
        // share is scaled by 100 and rounded, so 0.256f shows as "26%".
        BasicText("${Math.round(share * 100)}%", Modifier.width(56.dp), pixel(13.sp))
        BasicText(said, style = pixel(12.sp, Ink.mid))
    }
}

@Composable private fun Modifier.coming(i: Int): Modifier {
    // The second argument grows by 9 for each row index, so rows differ only by their position.
    val t = rememberSettle(220, i * 9)
    // Opacity follows t, and the row sits (1 - t) × 8dp lower; at t = 0.5 it is half visible and
    // 4dp down.
    return graphicsLayer { alpha = t.value; translationY = (1 - t.value) * 8.dp.toPx() }
}
