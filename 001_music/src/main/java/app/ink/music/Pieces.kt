/*
 * Tracks the pointer over a scrolling pane so its right-edge scrollbar can be hovered and dragged.
 * An idle loop updates `over` from pointer moves and waits for a primary press on the thumb. It
 * then records the bar height, the thumb length and the grab offset, and moves to a drag loop that
 * reuses those values. On each pointer move, `scrollbarScroll` turns the pointer's y into a
 * fraction of the thumb's travel and launches an `adapter.scrollTo`. Release clears `held` and
 * goes back to idle.
 */
package app.ink.music

import androidx.compose.foundation.v2.ScrollbarAdapter
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.isPrimaryPressed
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Pointer tracking for the pane scrollbar: hovering the right edge over a thumb sets `over`, a
 * primary press there sets `held` and scrolls `adapter` with the pointer until release. */
private suspend fun AwaitPointerEventScope.scrollbarDrag(
    edge: Float,
    adapter: ScrollbarAdapter,
    least: Float,
    over: MutableState<Boolean>,
    held: MutableState<Boolean>,
    scope: CoroutineScope,
) {
    // These are set once at press and read unchanged by the drag loop, so geometry is not measured
    // again mid-drag.
    var height = 0f
    var spanPx = 0f
    var grabOffset = 0f
    while (true) {
        // Idle — wait for a press on a bar that has overflow to grab.
        while (true) {
            // The Initial pass lets this handler see events before child content does.
            val event = awaitPointerEvent(PointerEventPass.Initial)
            val change = event.changes.first()
            // For example, with width 400 and edge 12, only x ≥ 388 counts.
            val viaEdge = change.position.x >= size.width - edge
            val hovering = viaEdge && scrollbarThumb(adapter, least, size.height.toFloat()) != null
            when (event.type) {
                PointerEventType.Move, PointerEventType.Enter -> {
                    over.value = hovering
                }
                PointerEventType.Exit -> {
                    over.value = false
                }
                PointerEventType.Press -> {
                    if (hovering && event.buttons.isPrimaryPressed) {
                        // Grabbing inside the thumb scrolls with zero jump, outside centers it under the pointer.
                        height = size.height.toFloat()
                        val along = scrollbarThumb(adapter, least, height)
                        if (along != null) {
                            val (from, len) = along
                            spanPx = len
                            val at = from
                            val to = from + len
                            val px = change.position
                            // A thumb at 100 with length 40 pressed at y 120 gives offset 20. A
                            // press at y 300 also gives 20 (len / 2), so the thumb centre jumps
                            // under the pointer.
                            grabOffset = if (px.y in at..to) px.y - at else len / 2
                            held.value = true
                            scrollbarScroll(height, spanPx, grabOffset, scope, adapter, change.position.y)
                            // Consuming the press keeps content underneath from also reacting to
                            // it.
                            change.consume()
                            break
                        }
                    }
                }
            }
        }
        // Dragging — follow the pointer until release.
        while (true) {
            val event = awaitPointerEvent(PointerEventPass.Initial)
            val change = event.changes.first()
            // Every drag event is consumed, including the release.
            change.consume()
            if (change.pressed) {
                scrollbarScroll(height, spanPx, grabOffset, scope, adapter, change.position.y)
            } else {
                // `over` is not recomputed here, and stays as it was until the next move.
                held.value = false
                break
            }
        }
    }
}

private fun scrollbarScroll(
    height: Float,
    spanPx: Float,
    grabOffset: Float,
    scope: CoroutineScope,
    adapter: ScrollbarAdapter,
    y: Float,
) {
    // Travel is how far the thumb's top can move. Height 400 with span 40 gives 360. Then y 200
    // with grabOffset 20 gives fraction 0.5, and content 2000 with viewport 400 scrolls to 800.
    val travel = height - spanPx
    // A thumb that fills the bar would make travel zero or negative, so the division is skipped.
    if (travel <= 0f) return
    val fraction = ((y - grabOffset) / travel).coerceIn(0f, 1f)
    // `scrollTo` suspends, so each pointer move launches its own coroutine in `scope`.
    scope.launch {
        adapter.scrollTo((fraction * (adapter.contentSize - adapter.viewportSize)).toDouble())
    }
}
