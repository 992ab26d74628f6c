/*
 * Turns an Escape press into a fold callback. Only KeyDown matches, so the KeyUp from the same
 * press is not handled here and passes on to the rest of the chain.
 */
package app.ink.music

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

/**
 * Folds on an Escape key press and reports the event as handled; any other
 * key event is left to the rest of the chain.
 */
class EscapeKeyFoldHandler(
    private val onFold: () -> Unit,
) : (KeyEvent) -> Boolean {
    override fun invoke(k: KeyEvent): Boolean =
        if (k.type == KeyEventType.KeyDown && k.key == Key.Escape) {
            onFold()
            true
        } else {
            false
        }
}
