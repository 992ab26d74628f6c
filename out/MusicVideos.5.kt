/*
 * Draws a playback seek bar and formats millisecond times as minutes and seconds. SeekLine keeps
 * the hover and drag fractions in remembered state. Pointer handlers write to that state, and the
 * track, fill and thumb read it when they recompose. A tap calls onSeek at once, but a drag only
 * moves the drawn position until it ends.
 */
package app.ink.music

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.onPointerEvent
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp

// Horizontal seek bar that reports taps and finished drags as seek positions.
@OptIn(ExperimentalComposeUiApi::class)
@Composable
private fun SeekLine(
    at: Long, length: Long, accent: Color,
    onSeek: (Long) -> Unit,
) {
    // Fraction under the hovering pointer; null when the pointer is outside.
    val hover = remember { mutableStateOf<Float?>(null) }
    // Fraction under the dragging pointer; null when no drag is in progress.
    val dragging = remember { mutableStateOf<Float?>(null) }
    // While a drag is in progress, its fraction replaces the playback position, so the bar follows
    // the pointer. Otherwise at/length is clamped: 30000 of 120000 gives 0.25, and a zero or
    // negative length shows 0.
    val shownAt = dragging.value
        ?: if (length > 0) (at.toFloat() / length).coerceIn(0f, 1f) else 0f

    BoxWithConstraints(
        modifier = Modifier
            .fillMaxWidth()
            .height(22.dp)
            .onPointerEvent(PointerEventType.Move) { e ->
                hover.value = (e.changes.first().position.x / size.width).coerceIn(0f, 1f)
            }
            .onPointerEvent(PointerEventType.Exit) { hover.value = null }
            .pointerInput(length) {
                // The tap's x maps linearly to time: x 150 on a width of 300 with length 120000
                // seeks to 60000. The length key restarts this handler when length changes, so it
                // never uses an old value.
                detectTapGestures { offset ->
                    if (length > 0) onSeek((offset.x / size.width * length).toLong())
                }
            }
            .pointerInput(length) {
                // When a drag ends, only the last stored fraction is passed to onSeek; a cancel
                // drops it without seeking. Both clear dragging, so shownAt goes back to following
                // the playback position.
                detectHorizontalDragGestures(
                    onDragStart = { offset ->
                        dragging.value = (offset.x / size.width).coerceIn(0f, 1f)
                    },
                    onDragEnd = {
                        dragging.value?.let { frac ->
                            if (length > 0) onSeek((frac * length).toLong())
                        }
                        dragging.value = null
                    },
                    onDragCancel = { dragging.value = null },
                    onHorizontalDrag = { change, _ ->
                        dragging.value =
                            (change.position.x / size.width).coerceIn(0f, 1f)
                    },
                )
            }
            .pointerHoverIcon(PointerIcon.Hand),
        contentAlignment = Alignment.CenterStart,
    ) {
        val w = maxWidth
        // Dragging takes priority over hovering, so the thumb is 14dp while dragging even if the
        // pointer is also hovering.
        val thumb = when {
            dragging.value != null -> 14.dp
            hover.value != null -> 12.dp
            else -> 10.dp
        }
        // This is the background track, inset by 7dp on each side; like the fill, it grows to 4dp
        // thick while hovered or dragged.
        Box(Modifier.fillMaxWidth().padding(horizontal = 7.dp)
            .height(if (hover.value != null || dragging.value != null) 4.dp else 3.dp)
            .clip(CircleShape).background(OnSurface.copy(alpha = 0.18f)))
        // Padding is applied first, so the fill covers shownAt of the inset width.
        Box(Modifier.padding(horizontal = 7.dp)
            .fillMaxWidth(shownAt.coerceIn(0f, 1f))
            .height(if (hover.value != null || dragging.value != null) 4.dp else 3.dp)
            .clip(CircleShape).background(accent))
        // The thumb's start offset is shownAt times (width minus 20dp), clamped so the thumb stays
        // inside the bar: at width 320dp and 0.5 the offset is 150dp.
        Box(Modifier.padding(start = (shownAt * (w.value - 20)).dp.coerceIn(0.dp, w - thumb))
            .size(thumb).clip(CircleShape).background(accent))
    }
}

/**
 * Integer division drops leftover milliseconds, and minutes never roll over into hours: 125999
 * gives "2:05" and 3725000 gives "62:05".
 */
private fun time(ms: Long): String {
    val s = ms / 1000
    return "%d:%02d".format(s / 60, s % 60)
}
