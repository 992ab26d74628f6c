/*
 * Feeds the window state's position into MiniPositionCollector while this is composed.
 */
package app.ink.music

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.window.WindowState

@Composable internal fun CollectMiniPosition(state: WindowState) {
    // Each window position is stored after a 600 ms delay.
    LaunchedEffect(state, Unit) { snapshotFlow { state.position }.collect(MiniPositionCollector) }
}
