package app.ink.music

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.withFrameNanos
import kotlin.ranges.coerceAtLeast

/**
 * Waits one frame, then scrolls so the lyric at index sits above pixels below the viewport top;
 * untimed lyrics skip this.
 */
private suspend fun scrollToLyricTop(
    untimed: Boolean,
    tops: HashMap<Int, Int>,
    index: Int,
    scroll: ScrollState,
    above: Int
) {
    if (untimed) return
    withFrameNanos { }
    val top = tops[index]
    // With top 50 and above 120 the target clamps to 0, and an index missing from tops leaves the
    // scroll unchanged.
    if (top != null) scroll.scrollTo((top - above).coerceAtLeast(0))
}
