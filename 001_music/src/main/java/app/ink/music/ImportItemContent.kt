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

private fun ImportItemContent(items: List<Any?>, m: List<Song?>): @Composable LazyItemScope.(Int) -> Unit {
    return { i: Int ->
        val s = items[i] as SpotifyLibrary.Said
        // getOrNull treats an index past the end of m as not found instead of throwing.
        val music = m.getOrNull(i)
        if (music != null) {
            // Found: tapping plays from here, with the found songs as the queue.
            SongRow(music, onPlay = remember(m, i) { PlayFromIndex(m, i) })
        } else {
            // Not found: show the title and artist Spotify listed, dimmed.
            Column(Modifier.padding(vertical = 8.dp)) {
                BasicText(
                    s.title.uppercase(),
                    style = headline(18.sp, Ink.Dim),
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2,
                )
                BasicText("${s.artist.lowercase()}   not found", style = pixel(12.sp, Ink.Dim))
            }
        }
    }
}
