/*
 * Drag-start step for one queue row: it records the row's pixel height, then marks the row as
 * lifted with a fresh zero offset.
 */
package app.ink.music

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

class QueueDragStart(
    private val list: LazyListState,
    private val index: Int,
    private val settling: MutableState<Boolean>,
    private val rowPx: MutableState<Float>,
    private val lifted: MutableState<Int?>,
    private val drag: MutableState<Float>,
) : (Offset) -> Unit {
    override fun invoke(offset: Offset) {
        // A new lift is ignored while an earlier drop is still settling.
        if (settling.value) return
        // Measured row height if the row is visible, otherwise the last known one.
        rowPx.value = list.layoutInfo.visibleItemsInfo
            .firstOrNull { it.index == index }
            ?.size
            ?.toFloat()
            ?.takeIf { it > 0f }
            ?: rowPx.value
        // Resetting drag here makes each lift start with the row at its rest position.
        lifted.value = index
        drag.value = 0f
    }
}
