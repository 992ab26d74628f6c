/*
 * The transitions word in the bar beside the volume: the mode in use, and a drop-down of the
 * modes to change it, the same as the Transitions setting.
 */
package app.ink.music

import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp

@Composable
fun TransitionWord(modifier: Modifier = Modifier, size: TextUnit = 13.sp) {
    val mode by Crossfade.mode.collectAsState()
    Box(modifier) {
        DropWord(mode, mode != "off", TRANSITIONS.map { (m, _) -> DropRow(m, null, m == mode) { Crossfade.set(m) } }, size)
    }
}
