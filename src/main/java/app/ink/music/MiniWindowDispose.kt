/*
 * Effect result that detaches the deactivation listener from its window when the effect leaves
 * composition.
 */
package app.ink.music

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.ui.awt.ComposeWindow

internal class MiniWindowDispose(

    private val window: ComposeWindow,

    private val lost: MiniWindowLostListener,
) : DisposableEffectResult {

    override fun dispose() {

        // The listener must be the same instance that was added, or nothing is removed.
        window.removeWindowListener(lost)
    }
}
