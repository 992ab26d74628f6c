/*
 * Loops over pointer events for good; on a secondary-button press that no change has consumed yet,
 * it reports the first change's position to onAt and then consumes every change.
 */
package app.ink.music

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.isSecondaryPressed

/**
 * Consume a secondary press and report where it landed.
 *
 * Consumed only when no descendant (e.g. a row's own right-click menu) claimed it first, so the nearest
 * right-click wins and an ancestor still catches a press its children left unconsumed.
 */
suspend fun AwaitPointerEventScope.awaitRightClick(onAt: (Offset) -> Unit) {
    while (true) {
        val e = awaitPointerEvent()
        if (e.type == PointerEventType.Press && e.buttons.isSecondaryPressed &&
            e.changes.none { it.isConsumed }) {
            onAt(e.changes.first().position)
            // Consuming after the callback marks the press as taken, so an enclosing
            // awaitRightClick skips it.
            e.changes.forEach { it.consume() }
        }
    }
}
