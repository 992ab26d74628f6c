/*
 * Loops over a playlist row's pointer events without end and turns primary presses into
 * ListPicking selection changes. Each press that changes the selection has its time stored in
 * handled[0].
 */
package app.ink.music

import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.isCtrlPressed
import androidx.compose.ui.input.pointer.isMetaPressed
import androidx.compose.ui.input.pointer.isPrimaryPressed
import androidx.compose.ui.input.pointer.isShiftPressed

/** On a primary press: ctrl/cmd hands the row to [ListPicking.ctrl], shift draws the range
 *  from the anchor, and a bare click only sets the anchor. */
internal suspend fun PointerInputScope.listRowPointerInput(playlist: Server.Playlist, order: List<String>, handled: LongArray) = awaitPointerEventScope {
    while (true) {
        val event = awaitPointerEvent()
        // Moves, releases and presses of other buttons are ignored.
        if (event.type != PointerEventType.Press || !event.buttons.isPrimaryPressed) continue
        val m = event.keyboardModifiers
        // Ctrl and meta are checked together, so either one toggles the row, and ctrl wins over
        // shift when both are held.
        if (m.isCtrlPressed || m.isMetaPressed) ListPicking.ctrl(playlist.id)
        else if (m.isShiftPressed) ListPicking.shift(order, playlist.id)
        else { ListPicking.anchor = playlist.id; continue }
        // A bare click has already continued, so handled[0] records only the presses that went to
        // ctrl or shift.
        handled[0] = System.currentTimeMillis()
        // A press that changed the selection is consumed.
        event.changes.forEach { it.consume() }
    }
}
