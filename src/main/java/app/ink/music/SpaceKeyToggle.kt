/*
 * Turns a bare Space press into a play/pause toggle, using a toggle set on Watching when there is
 * one and the Player's own otherwise.
 */
package app.ink.music

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

// Space toggles playback, but not while typing or with Ctrl/Meta held.
// The event is consumed on both key down and key up.
internal object SpaceKeyToggle : (KeyEvent) -> Boolean {

    override fun invoke(k: KeyEvent): Boolean {

        if (
            k.key != Key.Spacebar ||
            Typing.on ||
            k.isCtrlPressed ||
            k.isMetaPressed
        ) {

            // Returning false leaves the event for other handlers.
            return false
        }

        // Acting only on key down keeps one press from toggling twice.
        if (k.type == KeyEventType.KeyDown) {

            val toggle = Watching.toggle

            if (toggle != null) {

                toggle()

            } else {

                Player.toggle()
            }
        }

        return true
    }
}
