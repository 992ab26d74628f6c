/*
 * On every pointer event, after child handlers have seen it on the Main pass, turns off forced hit
 * testing on InkTitle.bar. Nothing happens while bar is null.
 */
package app.ink.music

import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

internal object TitleStripHandler : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        awaitPointerEventScope {
            while (true) {
                // The event is only a trigger. It is neither inspected nor consumed.
                awaitPointerEvent(PointerEventPass.Main)
                // After each pointer event, stop forcing the custom title bar's hit test.
                InkTitle.bar?.forceHitTest(false)
            }
        }
    }
}
