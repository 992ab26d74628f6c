/*
 * When returned from a disposable effect, Finding.keep runs as the effect leaves composition.
 */
package app.ink.music

import androidx.compose.runtime.DisposableEffectResult

/** Persist the query on dispose. */
internal class KeepQueryOnDispose : DisposableEffectResult {
    override fun dispose() {
        Finding.keep(Finding.query)
    }
}
