/*
 * Draws entry i of a shared list as a tappable row inside a lazy list. The selection is not
 * returned through a callback: the tapped entry is written into the state holder that the caller
 * also reads.
 */
package app.ink.music

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// one row of the import list: the list's name and its song count; tapping it chooses the list
class ImportListItem(
    private val list: List<SpotifyLibrary.Listed>,
    private val chosen: MutableState<SpotifyLibrary.Listed?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        // i must be a valid index into list, because indexing fails otherwise.
        val l = list[i]
        // The interaction source is kept across recompositions, and the indication passed with it
        // is null, so clickable draws no press effect of its own.
        val touch = remember { MutableInteractionSource() }
        // Keying on l rebuilds the lambda only when the row shows a different entry, which keeps
        // the click handler stable. Tapping twice writes the same value again.
        val take = remember(l) { { chosen.value = l } }
        Column(
            Modifier
                .fillMaxWidth()
                .clickable(touch, null, onClick = felt(onClick = take))
                .padding(vertical = 9.dp),
            Arrangement.Top, Alignment.Start,
        ) {
            // Long names are uppercased and cut at two lines with an ellipsis, so the row's height
            // stays bounded.
            BasicText(
                l.name.uppercase(), style = headline(22.sp),
                maxLines = 2, overflow = TextOverflow.Ellipsis,
            )
            // The count is the size of the songs already held on the entry.
            BasicText("${l.songs.size} songs", style = pixel(12.sp, Ink.mid))
        }
    }
}
