/*
 * Filters songs by a free-text query and draws the controls around it. ListFind shows either a tap
 * target or a text field that passes edits to onQuery. matching and matches keep songs whose
 * title, artist and album together contain every query word. Narrowed shows the resulting count.
 * The caller owns the query string, and only the open state lives here.
 */
package app.ink.music

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun ListFind(query: String, onQuery: (String) -> Unit) {
    // Starts open when a query is already set.
    var open by remember { mutableStateOf(query.isNotEmpty()) }
    Column(Modifier.width(420.dp), Arrangement.Top, Alignment.Start) {
        if (!open) {
            Word("find in it", pixel(13.sp, Ink.mid), onClick = { open = true }, padding = 8.dp)
        } else {
            Field("find in it", query, onQuery, "a song, an artist, a record") {}
            // Sends an empty query before closing, so the list returns to all songs when the field
            // hides.
            Word("clear", pixel(12.sp, Ink.mid), onClick = {
                onQuery("")
                open = false
            }, padding = 6.dp)
        }
    }
}

/** The songs that match [query]; all of them when the query has no words. */
fun matching(songs: List<Song>, query: String): List<Song> =
    songs.filter { matches(it, query) }

fun matches(s: Song, query: String): Boolean {
    // The query folded and split into its non-empty words.
    val words = Search.fold(query).split(' ').filter { it.isNotEmpty() }
    // A query of only spaces yields no words, so every song matches.
    if (words.isEmpty()) return true
    // Matches only when every word occurs in the song's title, artist and album taken together.
    val hay = Search.fold("${s.title} ${s.artist} ${s.album}")
    // Words are plain substrings, so "bea" matches "beatles", and word order does not matter.
    return words.all { it in hay }
}

/** How many songs are shown out of how many there are; nothing when [query] is blank. */
@Composable
fun Narrowed(shown: Int, of: Int, query: String) {
    // This mirrors matches, where a blank query filters nothing, so there is no count to report.
    if (query.isBlank()) return
    BasicText(
        if (shown == 0) "none of $of" else "$shown of $of",
        modifier = Modifier.padding(top = 4.dp),
        style = pixel(12.sp, Ink.mid),
    )
}
