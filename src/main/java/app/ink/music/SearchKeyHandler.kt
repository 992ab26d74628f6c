/*
 * Turns omnibox key-down events into query, navigation and playback actions, and reports whether
 * the key was consumed.
 */
package app.ink.music

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

/**
 * Key handler for the omnibox: Escape clears the query or leaves the
 * page, Enter keeps the query and either plays the enter list (Shift)
 * or bumps the forced counter.
 */
internal class SearchKeyHandler(
    private val enter: List<Song>,
    private val forced: MutableState<Int>,
) : (KeyEvent) -> Boolean {
    override fun invoke(k: KeyEvent): Boolean =
        when {
            // Only KeyDown is matched, so the paired KeyUp falls through to false.
            k.type == KeyEventType.KeyDown && k.key == Key.Escape -> {
                // The first Escape empties a non-empty query, and a second Escape on the now empty
                // query goes back.
                if (Finding.query.isNotEmpty()) Finding.query = ""
                else Nav.back()
                true
            }
            k.type == KeyEventType.KeyDown && k.key == Key.Enter -> {
                // The query is kept whether or not Shift is held.
                Finding.keep(Finding.query)
                // Shift+Enter with an empty enter list plays nothing but still consumes the key.
                if (k.isShiftPressed) enter.takeIf { it.isNotEmpty() }
                    ?.let { Player.play(it, 0) }
                else forced.value++
                true
            }
            else -> false
        }
}
