/*
 * Undoes a registered close action on dispose, leaving any newer action set elsewhere in place.
 */
package app.ink.music

import androidx.compose.runtime.DisposableEffectResult

// Clears the close action only if it is still this one.
private class ReadingDisposable(private val onClose: () -> Unit) : DisposableEffectResult {
    override fun dispose() {
        if (Reading.close === onClose) Reading.close = null
    }
}
