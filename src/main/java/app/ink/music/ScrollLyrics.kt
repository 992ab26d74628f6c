package app.ink.music

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableLongState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventType

/**
 * Loops for the life of the pointer scope and turns each non-zero wheel event into raw lyric
 * scrolling scaled by notch.
 */
private suspend fun AwaitPointerEventScope.scrollLyrics(
    scroll: ScrollState,
    notch: Float,
    touched: MutableLongState
) {
    while (true) {
        val event = awaitPointerEvent()
        if (event.type != PointerEventType.Scroll) continue
        val dy = event.changes.firstOrNull()?.scrollDelta?.y ?: 0f
        // Events with no vertical delta change neither scroll nor touched.
        if (dy == 0f) continue
        // Records when the user last scrolled.
        touched.longValue = System.currentTimeMillis()
        scroll.dispatchRawDelta(dy * notch)
        // Consuming every change keeps outer scroll handlers from acting on the same wheel event.
        event.changes.forEach { it.consume() }
    }
}
