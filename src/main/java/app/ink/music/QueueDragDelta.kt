/*
 * Per-move drag step that adds vertical movement into drag for the lifted row.
 */
package app.ink.music

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputChange

class QueueDragDelta(
    private val index: Int,
    private val lifted: MutableState<Int?>,
    private val settling: MutableState<Boolean>,
    private val drag: MutableState<Float>,
) : (PointerInputChange, Float) -> Unit {
    override fun invoke(
        change: PointerInputChange,
        d: Float,
    ) {
        // Consumed even when ignored, so the move does not reach other handlers.
        change.consume()
        // Moves on a row other than the lifted one, or during settling, leave drag untouched.
        if (lifted.value != index || settling.value) return
        drag.value = drag.value + d
    }
}
