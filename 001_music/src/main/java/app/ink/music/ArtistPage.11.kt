/*
 * Two layout helpers for an artist page: a lazy-list item that puts the picture beside the about
 * text when wide or above it when narrow, and a measure step that lets content overlap what sits
 * above it. The item passes each slot its size: the picture gets a side length, and the about text
 * gets a font size and a line limit. Because pullUp extends MeasureScope, it must be called from a
 * custom layout's measure block.
 */
package app.ink.music

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.ranges.coerceAtLeast

// Item content that lays out the artist picture beside (wide) or above
// (narrow) the about text.
@Composable
private fun LazyItemScope.ArtistPageItem(
        wide: Boolean,
        picture: @Composable (Dp) -> Unit,
        side: Dp,
        waiting: Boolean,
        about: @Composable (TextUnit, Int) -> Unit,
        inner: Dp,
) {
        if (wide) {
            Row(verticalAlignment = Alignment.Top) {
                picture(side)
                Spacer(Modifier.width(40.dp))
                // weight(1f) gives the text all the width left after the picture and the 40dp gap.
                Box(Modifier.weight(1f).padding(top = 6.dp)) {
                    // While waiting, the about slot is not composed at all, so only the picture
                    // shows, but the Box still takes up the remaining width.
                    if (!waiting) {
                        // Larger text and more lines on very wide layouts.
                        about(
                            if (inner >= 1000.dp) 30.sp else 24.sp,
                            if (inner >= 1000.dp) 4 else 3,
                        )
                    }
                }
            }
        } else {
            Column {
                // The picture side is capped at 440dp, so an inner width of 360dp gives 360dp and
                // 600dp gives 440dp.
                picture(minOf(inner, 440.dp))
                Spacer(Modifier.height(24.dp))
                if (!waiting) {
                    about(22.sp, 4)
                }
            }
        }
}

// Measures the content as given, then reports it shorter by `over` and places it
// that far up, so it overlaps whatever sits above it.
private fun MeasureScope.pullUp(over: Dp, m: Measurable, c: Constraints): MeasureResult {
        val pull = over.roundToPx()
        val p = m.measure(c)
        // coerceAtLeast(0) keeps the reported height from going negative: content 20px tall with a
        // 30px pull reports 0, not -10.
        return layout(p.width, (p.height - pull).coerceAtLeast(0)) {
            // The negative y draws the content above its own bounds, and the height is reduced by
            // the same amount, so whatever follows starts at the content's visible bottom.
            p.place(0, -pull)
        }
}
