/*
 * Renders one radio kind as a lowercase word. The word is inked when its key equals the shared
 * selected kind and dimmed otherwise, and clicking it selects that kind.
 */
package app.ink.music

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

class InkRadioFirstItem(
    private val items: List<Any?>,
    private val kindDelegate: MutableState<String>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        // Throws ClassCastException if the item at i is not a RadioKind.
        val k = items.get(i) as RadioKind
        // The selected kind is drawn in ink, the others dimmed.
        Word(
            k.name.lowercase(),
            pixel(13.sp, if (kindDelegate.value == k.key) Ink.ink else Ink.dim),
            Modifier,
            8.dp,
            remember(k) { InkRadioSelectAction(k, kindDelegate) },
        )
    }
}
