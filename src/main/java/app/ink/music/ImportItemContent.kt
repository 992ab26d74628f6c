/*
 * Builds the row renderer for an import list, where items holds Said entries and m holds the song
 * found for each one at the same index, or null.
 */
package app.ink.music

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope

private fun ImportSongItemContent(items: List<Any?>, m: List<Song?>): @Composable LazyItemScope.(Int) -> Unit {
    return { i: Int ->
        val s = items[i] as SpotifyLibrary.Said
        // getOrNull treats an index past the end of m as not found instead of throwing.
        val music = m.getOrNull(i)
        if (music != null) {
            // Found: tapping plays from here, with the found songs as the queue.
            SongRow(music, onClick = remember(m, i) { PlayFromIndex(m, i) })
        } else {
            // Not found: show the title and artist Spotify listed, dimmed.
            Column(Modifier.padding(vertical = 8.dp)) {
                BasicText(
                    s.title.uppercase(),
                    style = headline(18.sp, Ink.dim),
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2,
                )
                BasicText("${s.artist.lowercase()}   not found", style = pixel(12.sp, Ink.dim))
            }
        }
    }
}

/*
 * Renders one tappable row of a lazy list for the item at a given index, which must be a
 * SpotifyLibrary.Theirs. The class implements the composable item lambda, so the shared states are
 * held once and handed to ImportPageClick, whose handler the row's click runs through felt.
 */
// One row of the Spotify import list: the name in capitals, its owner underneath when there is one.
class ImportItemContent(
    private val items: List<Any?>,
    private val scope: CoroutineScope,
    private val pass: State<SpotifyCanvas.Pass?>,
    private val reading: MutableState<Int?>,
    private val said: MutableState<String?>,
    private val chosen: MutableState<SpotifyLibrary.Listed?>,
    private val fromSpotify: MutableState<String?>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        itemScope: LazyItemScope,
        index: Int,
    ) {
        // The cast throws if the item at this index is of another type, and the index must lie
        // within items.
        val t = items[index] as SpotifyLibrary.Theirs
        val interaction = remember { MutableInteractionSource() }
        // The handler is rebuilt only when scope, pass or t change; reading, said, chosen and
        // fromSpotify are not keys, so swapping only one of those states keeps the old handler.
        val click =
            remember(scope, pass, t) {
                ImportPageClick(t, scope, pass, reading, said, chosen, fromSpotify)
            }
        // Passing null as indication draws no press ripple on the row.
        Column(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .clickable(
                        interactionSource = interaction,
                        indication = null,
                        onClick = felt(onClick = click),
                    ).padding(vertical = 9.dp),
        ) {
            BasicText(
                text = t.name.uppercase(),
                style = headline(22.sp),
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            // Owners that are empty or only whitespace get no second line.
            if (t.by.isNotBlank()) {
                BasicText(t.by.lowercase(), style = pixel(12.sp, Ink.mid))
            }
        }
    }
}
