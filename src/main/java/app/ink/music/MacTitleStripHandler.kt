/*
 * Watches pointer events on the Initial pass and calls MacTitle.doubleClicked when two
 * primary-button presses land close together in time and place. The time and position of the last
 * unmatched press live in locals of the loop, so each handler run keeps its own state.
 */
package app.ink.music

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.isPrimaryPressed

internal object MacTitleStripHandler : PointerInputEventHandler {

    override suspend fun PointerInputScope.invoke() {
        val slopPx = viewConfiguration.touchSlop
        var lastTapTimeMs = 0L
        var lastTapPosPx = Offset.Zero
        awaitPointerEventScope {
            while (true) {
                // The Initial pass sees each event before child handlers do. Events are only read
                // and never consumed, so other handlers still receive them.
                val event = awaitPointerEvent(pass = PointerEventPass.Initial)
                if (event.type != PointerEventType.Press) continue
                if (!event.buttons.isPrimaryPressed) continue
                // Two primary presses close in time and place count as a double click.
                val change = event.changes.firstOrNull() ?: continue
                val posPx = change.position
                val nowMs = event.changes.first().uptimeMillis
                val deltaPx = posPx - lastTapPosPx
                // For example, with a touch slop of 8 px, a second press up to 16 px away and
                // within the double-tap timeout counts as a double.
                val isDouble =
                    nowMs - lastTapTimeMs <= viewConfiguration.doubleTapTimeoutMillis &&
                        deltaPx.getDistance() <= slopPx * 2
                if (isDouble) {
                    // Clearing the time makes a third quick press start a new pair instead of
                    // forming a second double with the previous press.
                    lastTapTimeMs = 0L
                    MacTitle.doubleClicked()
                } else {
                    lastTapTimeMs = nowMs
                    lastTapPosPx = posPx
                }
            }
        }
    }
}
