/*
 * Keeps the window's placement: each emitted size and position pair waits 800 ms before the
 * current state is passed to Placed.keep.
 */
package app.ink.music

import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.window.WindowPosition
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector

object WindowStateCollector : FlowCollector<Pair<DpSize, WindowPosition>> {
    override suspend fun emit(value: Pair<DpSize, WindowPosition>) {
        delay(800)
        // The emitted pair is not used: Win.state is read after the wait, and nothing is kept when
        // it is null.
        Win.state?.let { Placed.keep(it) }
    }
}
