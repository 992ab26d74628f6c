/*
 * Renders one tappable card in a lazy list for the week at index in items, stacking a square cover
 * over its title and volume label. A tap writes that week into the shared chosen state, which
 * callers read to learn the selection. The card itself keeps no selection state.
 */
package app.ink.music

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// one week card: cover, then its title and volume under it; a tap marks the week chosen
@Composable
internal fun LazyItemScope.WeekItem(
    items: List<Weekly.Week>,
    chosen: MutableState<Weekly.Week?>,
    index: Int,
) {
    val w = items[index]
    val source = remember { MutableInteractionSource() }
    // Keyed on w, so a slot that now shows another week gets a fresh lambda instead of one that
    // still writes the old week.
    val act = remember(w) { { chosen.value = w } }
    Column(
        Modifier.width(120.dp)
            .clickable(interactionSource = source, indication = null, onClick = felt { act() }),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        WeekCover(w, Modifier.fillMaxWidth().aspectRatio(1f))
        Spacer(Modifier.height(6.dp))
        UnderCover(w.title, "vol ${w.week}")
    }
}
