/*
 * When its effect is disposed, it reports typing as stopped by calling onTyping(false).
 */
package app.ink.music

import androidx.compose.runtime.DisposableEffectResult

private class MomentDisposable(private val onTyping: (Boolean) -> Unit) : DisposableEffectResult {
    override fun dispose() {
        onTyping(false)
    }
}
