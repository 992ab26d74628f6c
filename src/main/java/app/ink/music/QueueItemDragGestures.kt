/*
 * Pointer handler that wires one queue row's vertical drag into four callbacks sharing the same
 * state objects. Start lifts the row, delta grows drag, and both end and cancel go through
 * queueDrop. settling blocks start and delta, so one drop finishes before another lift begins.
 */
package app.ink.music

import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlinx.coroutines.CoroutineScope

/**
 * Holds every shared State, so each run of the gesture detector builds its callbacks over the same
 * objects.
 */
class QueueItemDragGestures(
    private val list: LazyListState,
    private val index: Int,
    private val settling: MutableState<Boolean>,
    private val rowPx: MutableState<Float>,
    private val lifted: MutableState<Int?>,
    private val drag: MutableState<Float>,
    private val scope: CoroutineScope,
    private val queue: State<List<Song>>,
    private val queueState: State<List<Song>>,
    private val before: MutableState<List<Song>>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // Arguments are positional: start, end, cancel, then vertical delta, in
        // detectVerticalDragGestures' parameter order.
        detectVerticalDragGestures(
            QueueDragStart(list, index, settling, rowPx, lifted, drag),
            QueueDragEnd(scope, lifted, drag, rowPx, queue, settling, queueState, before),
            QueueDragCancel(scope, lifted, drag, rowPx, queue, settling, queueState, before),
            QueueDragDelta(index, lifted, settling, drag),
        )
    }
}
