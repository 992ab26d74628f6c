/*
 * Drag-cancel callback that forwards the same state to queueDrop as QueueDragEnd does, so a
 * cancelled drag finishes like a completed one.
 */
package app.ink.music

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope

class QueueDragCancel(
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
     * Same order as in QueueDragEnd, since the two list States are interchangeable by type.
     */
    override fun invoke() = queueDrop(scope, lifted, drag, rowPx, queue, settling, queueState, before)
}
