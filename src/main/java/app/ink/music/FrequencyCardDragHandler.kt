/*
 * Dragging across the frequency card moves the tuned value live and applies it to the dials only
 * on release.
 */
package app.ink.music

import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

class FrequencyCardDragHandler(
    private val tuned: MutableFloatState,
    private val d: State<FrequencyMix.Dials>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectHorizontalDragGestures(
            onHorizontalDrag = { change, _ ->
                change.consume()
                tuned.floatValue = DotMatrix.detent((change.position.x / size.width).coerceIn(0f, 1f))
            },
            // The dials are only updated once the drag ends, not on every move.
            onDragEnd = { d.setDials(tuned.floatValue) },
        )
    }
}
