/*
 * Turns a tap on the volume bar into a volume percentage, going by how far across the bar the tap
 * lands.
 */
package app.ink.music

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

/**
 * A handler that changes the volume when the volume bar is tapped: a tap at `x` sets the volume
 * to `x / width` of full.
 */
private object VolumeTapHandler : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // A tap at x 50 on a bar 200 pixels wide gives 50 / 200 * 100 = 25, and toInt drops any
        // fraction.
        detectTapGestures(onTap = { offset ->
            val total = size.width
            Player.volume((offset.x / total * 100).toInt())
        })
    }
}
