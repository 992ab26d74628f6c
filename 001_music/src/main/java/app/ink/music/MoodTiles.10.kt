/*
 * Lays out festival artist names: a set of headliners that sits side by side only when each gets
 * enough width, and a flowing bill whose text size falls with position, each name marked when it
 * appears in yours and wired to report hover through shared state and to open that artist's page.
 */
package app.ink.music

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// The festival page's headline layout, which picks a row or a column from the available width,
// and the flowing list of bill names.

@Composable
private fun BoxWithConstraintsScope.Headliners(
    artists: List<String>,
    yours: List<String>,
    open: (Page) -> Unit,
) {
    // With no artists, the gap term is held at zero and the divisor at one, so each equals
    // maxWidth and nothing divides by zero.
    val columns = artists.size
    // Width each headliner would get side by side, after the gaps between them.
    val each = (maxWidth - 36.dp * (columns - 1).coerceAtLeast(0)) / columns.coerceAtLeast(1)
    // At 1000dp, two artists get (1000 - 36) / 2 = 482dp and sit in a row, while three get about
    // 309dp and stack.
    if (each >= 460.dp) {
        Row(horizontalArrangement = Arrangement.spacedBy(36.dp)) {
            artists.forEach {
                // Equal weights split the row evenly, matching the width computed above.
                Headliner(it, it in yours, open, Modifier.weight(1f))
            }
        }
    } else {
        Column(verticalArrangement = Arrangement.spacedBy(32.dp)) {
            artists.forEach { Headliner(it, it in yours, open, Modifier.fillMaxWidth()) }
        }
    }
}


/**
 * Text size tiers by index: indices 0 to 3 get 52sp, 4 to 9 get 36sp, and the rest 24sp.
 */
@Composable
private fun FlowRowScope.Bill(
    artists: List<String>,
    yours: List<String>,
    open: (Page) -> Unit,
    over: MutableState<String>,
) = artists.forEachIndexed { i, name ->
    val size = if (i < 4) 52.sp else if (i < 10) 36.sp else 24.sp
    val played = name in yours
    // Remembered so the callbacks stay stable across recompositions.
    val onOver = remember(name) { { over.value = name } }
    // Keying on open as well as name means a new open callback replaces the cached lambda.
    val onGo = remember(open, name) { { open(Page.Artist(name)) } }
    BillName(name, size, i, played, onOver, onGo)
}
