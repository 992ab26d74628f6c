/*
 * Loops over pointer events on a song row, opening its options at a right-click and turning
 * Ctrl/Meta or Shift primary clicks into selection changes through Picking. Every press it handles
 * is consumed. Only the modified clicks stamp handled[0] with the current time. Unlike the grid
 * handler, Shift clicks are taken only when inOrder holds a list.
 */
package app.ink.music

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.isCtrlPressed
import androidx.compose.ui.input.pointer.isMetaPressed
import androidx.compose.ui.input.pointer.isPrimaryPressed
import androidx.compose.ui.input.pointer.isSecondaryPressed
import androidx.compose.ui.input.pointer.isShiftPressed

@OptIn(androidx.compose.ui.ExperimentalComposeUiApi::class)
internal class SongRowPointerLoop(
    private val song: State<Song>,
    private val handled: LongArray,
    private val inOrder: State<List<Song>?>,
    private val clickAt: MutableState<Offset?>,
    private val options: MutableState<Boolean>,
) {
    suspend fun AwaitPointerEventScope.invoke() {
        while (true) {
            val e = awaitPointerEvent()
            // The first change's position goes into clickAt before options is raised, and a right
            // click leaves handled[0] untouched.
            if (e.type == PointerEventType.Press && e.buttons.isSecondaryPressed) {
                clickAt.value = e.changes.first().position
                options.value = true
                e.changes.forEach { it.consume() }
                continue
            }
            // Ctrl or Meta is checked before Shift, so a click holding both toggles rather than
            // extends a range.
            if (e.type == PointerEventType.Press && e.buttons.isPrimaryPressed &&
                (e.keyboardModifiers.isCtrlPressed || e.keyboardModifiers.isMetaPressed)
            ) {
                Picking.ctrl(song.value)
                handled[0] = System.currentTimeMillis()
                e.changes.forEach { it.consume() }
                continue
            }
            // With inOrder null, a Shift click falls through unconsumed, just like a plain click.
            if (e.type == PointerEventType.Press && e.buttons.isPrimaryPressed &&
                e.keyboardModifiers.isShiftPressed && inOrder.value != null
            ) {
                Picking.shift(inOrder.value!!, song.value)
                handled[0] = System.currentTimeMillis()
                e.changes.forEach { it.consume() }
            }
        }
    }
}
