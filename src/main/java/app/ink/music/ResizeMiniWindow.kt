/*
 * Derives the mini-player window size from a scale factor.
 */
package app.ink.music

import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.WindowState

// Sets the mini-player window to its base size scaled by k, unless it already has that size.
internal fun resizeMiniWindow(state: WindowState, k: Float) {
    val target = DpSize(440.dp * k, 128.dp * k)
    // For example, k = 1.5 gives 660 × 192 dp. The state is not written again when it already
    // matches.
    if (state.size != target) state.size = target
}
