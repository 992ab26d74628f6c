/*
 * Drag-end callback that forwards all shared drag state to queueDrop.
 */
package app.ink.music

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope

class QueueDragEnd(
    private val scope: CoroutineScope,
    private val lifted: MutableState<Int?>,
    private val drag: MutableState<Float>,
    private val rowPx: MutableState<Float>,
    private val queue: State<List<Song>>,
    private val settling: MutableState<Boolean>,
    private val queueState: State<List<Song>>,
    private val before: MutableState<List<Song>>,
) : () -> Unit {
    /**
     * The argument order must match queueDrop's. queue and queueState share a type, so swapping
     * them would still compile.
     */
    override fun invoke() = queueDrop(scope, lifted, drag, rowPx, queue, settling, queueState, before)
}
