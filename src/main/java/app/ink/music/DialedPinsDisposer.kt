/*
 * Its dispose() nulls DialedPins.play, so slots stop reaching the departed sheet's player.
 */
package app.ink.music

import androidx.compose.runtime.DisposableEffectResult

/** Clears the slot player when the sheet leaves composition. */
class DialedPinsDisposer : DisposableEffectResult {
    override fun dispose() { DialedPins.play = null }
}
