/*
 * Adds the heading item of a smart list page to a lazy list, built from the list and the songs the
 * caller has already matched to it. Nothing is filtered or stored here, and the open callback is
 * only handed on to the head words.
 */
package app.ink.music

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.text.BasicText
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Head item of a smart page: the headline, the summary line, the shuffle and mix row,
// and the empty-state message.
private fun LazyListScope.smartPageItem(list: SmartLists.SmartList, songs: List<CatalogSong>,
                                        open: (SmartLists.SmartList) -> Unit) {
            item {
                Column {
                    // The name is shown uppercase and clipped at two lines.
                    BasicText(list.name.uppercase(), style = headline(56.sp), maxLines = 2)
                    Spacer(Modifier.height(6.dp))
                    // With three songs this reads smart, the text from SmartLists.said, then 3
                    // songs; exactly one song gives the singular song.
                    BasicText("smart · ${SmartLists.said(list)} · ${songs.size} " +
                        if (songs.size == 1) "song" else "songs", style = pixel(12.sp, Ink.mid))
                    Spacer(Modifier.height(14.dp))
                    // Play and mix only appear when there are songs to act on.
                    if (songs.isNotEmpty()) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            PlayShuffle(songs)
                            MixWord(list.name, songs, Modifier.padding(start = 24.dp), true)
                        }
                    }
                    HeadWords { smartPageHeadContent(open, list) }
                    // The empty message sits under the rule words, in place of the missing
                    // controls row.
                    if (songs.isEmpty()) {
                        // Tempo rules only match songs whose tempo is already known.
                        BasicText("nothing meets all of these yet" +
                            if (SmartLists.Kind.TEMPO in list.rules) ": a tempo is known once a song's been mixed" else "",
                            Modifier.padding(top = 14.dp), style = pixel(12.sp, Ink.mid))
                    }
                    Spacer(Modifier.height(12.dp))
                }
            }
}
