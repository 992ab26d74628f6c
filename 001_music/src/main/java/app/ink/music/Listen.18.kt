/*
 * Builds song shelves, each a Column with a Section header over a Shelf given the song count and
 * 150.dp; the finds shelf first filters the week's songs and builds everything from that filtered
 * copy.
 */
package app.ink.music

import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp

// ── shelves ───────────────────────────────────────────────────
@Composable
private fun SongsShelf(title: String, line: String, songs: List<Song>) =
    Column {
        Section(title, line) { SongsShelfContent(songs) }
        Shelf(songs.size, 150.dp) { SongsShelfItems(songs, it) }
    }

@Composable
private fun FindsShelf(k: Finds.Kind, week: Finds.Week) {
    // Strike songs that are blocked now before showing the week.
    val shownSongs = unblocked(week.songs) { it.artist to it.title }
    // Keyed on week and the filtered list, so the copy is rebuilt only when either changes; the
    // header date and the shelf count both read this copy, not the raw week.
    val fresh = remember(week, shownSongs) { week.copy(songs = shownSongs) }
    Column {
        Section(k.title.uppercase(), "${k.line}. this one ${Finds.dated(k, fresh)}") { FindsShelfContent(fresh) }
        Shelf(fresh.songs.size, 150.dp) { FindsShelfItems(fresh, it) }
    }
}

/** New if never seen, or first seen after [at]. */
private fun isUnseenSince(at: Long, key: String) =
    Fresh.seen.first(key).let { it == null || it > at }
