/*
 * Watches presses on a song grid cell and turns primary clicks with Ctrl, Meta or Shift into
 * selection changes through Picking, leaving unmodified clicks alone. It reads song and inOrder
 * through State, so each press uses their current values. The one-slot handled array is a shared
 * timestamp cell written on every taken click.
 */
package app.ink.music

import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.isCtrlPressed
import androidx.compose.ui.input.pointer.isMetaPressed
import androidx.compose.ui.input.pointer.isPrimaryPressed
import androidx.compose.ui.input.pointer.isShiftPressed

@OptIn(androidx.compose.ui.ExperimentalComposeUiApi::class)
internal class SongGridSelectHandler(
    private val song: State<Song>,
    private val inOrder: State<List<Song>>,
    private val handled: LongArray,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() = awaitPointerEventScope {
        while (true) {
            val e = awaitPointerEvent()
            // Only a fresh primary press counts; moves, releases and other buttons are skipped
            // without being consumed.
            if (e.type != PointerEventType.Press || !e.buttons.isPrimaryPressed) continue
            val m = e.keyboardModifiers
            when {
                m.isCtrlPressed || m.isMetaPressed -> Picking.ctrl(song.value)
                m.isShiftPressed -> Picking.shift(
                    inOrder.value,
                    song.value
                )

                else -> continue
            }
            // remember when a modified click was taken so the plain click handler can skip it
            handled[0] = System.currentTimeMillis()
            // Consuming the changes stops later pointer handlers from treating this press as their
            // own.
            e.changes.forEach { it.consume() }
        }
    }
}
