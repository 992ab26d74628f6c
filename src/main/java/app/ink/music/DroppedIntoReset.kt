/*
 * Dispose result for a playlist that clears the shared Dropped.into only while it still equals
 * this id.
 */
package app.ink.music

import androidx.compose.runtime.DisposableEffectResult

/** Empties [Dropped.into] on the playlist’s way out, but only if it still points at this playlist. */
private class DroppedIntoReset(private val id: String) : DisposableEffectResult {
    /**
     * Any other id stored there in the meantime is left untouched.
     */
    override fun dispose() { if (Dropped.into == id) Dropped.into = null }
}
