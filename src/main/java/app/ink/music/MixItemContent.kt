/*
 * Draws one entry of a lazy row of mixes, picked from items by index, as a 170 dp wide clickable
 * column with the cover above the mix name.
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
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Item content of the mixes row: a square cover with the mix name underneath. */
class MixItemContent(
    private val items: List<Mixes.Mix>,
    private val mixScope: CoroutineScope,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // Throws if index is outside items, so the lazy row's item count has to match items.size.
        val mix = items[index]
        // Remembered so the same interaction source lives across recompositions; clickable gets
        // null as its indication, so no default ripple is drawn.
        val source = remember { MutableInteractionSource() }
        // The click action is rebuilt only when mixScope or mix changes, so recomposing with the
        // same mix reuses the same lambda.
        val onClick = remember(mixScope, mix) { mixClickAction(mixScope, mix) }
        Column(
            Modifier
                .width(170.dp)
                .clickable(source, null, onClick = felt(onClick = onClick)),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // fillMaxWidth inside the 170 dp column with aspect ratio 1 makes the cover 170 by 170
            // dp.
            Covered(mix.face, Modifier.fillMaxWidth().aspectRatio(1f), 340)
            Spacer(Modifier.height(8.dp))
            UnderCover(mix.name, "mix")
        }
    }
}

// A tap plays the mix in the shelf's scope.
private fun mixClickAction(mixScope: CoroutineScope, mix: Mixes.Mix): () -> Unit = { mixScope.launch { Mixes.play(mix) } }
