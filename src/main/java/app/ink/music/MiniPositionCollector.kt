/*
 * Flow collector that passes each window position to Mini.keep after a 600 ms pause.
 */
package app.ink.music

import androidx.compose.ui.window.WindowPosition
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector

internal object MiniPositionCollector : FlowCollector<WindowPosition> {
    /**
     * The delay suspends emit, so the next position waits until this call finishes.
     */
    override suspend fun emit(value: WindowPosition) { delay(600); Mini.keep(value) }
}
