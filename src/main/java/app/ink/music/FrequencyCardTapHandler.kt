/*
 * Maps a tap's horizontal position on the frequency card to the tuned value and applies it to the
 * dials at once.
 */
package app.ink.music

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

class FrequencyCardTapHandler(
    private val tuned: MutableFloatState,
    private val d: State<FrequencyMix.Dials>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // A tap at x=150 on a 600-wide card yields 0.25 before detent, and positions outside the
        // card are clamped to 0..1.
        detectTapGestures(onTap = { o -> tuned.floatValue = DotMatrix.detent((o.x / size.width).coerceIn(0f, 1f)); d.setDials(tuned.floatValue) })
    }
}
