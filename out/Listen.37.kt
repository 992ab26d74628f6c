/*
 * Draws song shelves, each with a title, a subtitle, a play-all control and one row per song, and
 * handles the reply to a listener-name lookup. Rows and play all start Player on the whole shown
 * list or at the tapped index. The songs shelf puts a heart on rows where savedAt is true and
 * toggles saving on a long tap. The finds shelf first drops repeated title and artist pairs, so
 * every index it hands to Player points into that trimmed list.
 */
package app.ink.music

import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
private fun SongsShelf(title: String, line: String, songs: List<Song>) {
    Col {
        Word(title.lowercase(), pixel(26.sp, Ink.bright))
        Word(line, pixel(16.sp, Ink.dim), padding = 10.dp)
        if (songs.isEmpty()) {
            Word("nothing here yet", pixel(18.sp, Ink.dim))
            // an empty list ends the column here, so no play-all or shelf is drawn for it
            return@Col
        }
        Word("play all", pixel(14.sp), padding = 8.dp, onClick = remember(songs) { { Player.play(songs) } })
        Shelf { each ->
            itemsIndexed(songs, key = { _, s -> s.id }) { i, s ->
                val on = isPlaying(s.id)
                val heart = savedAt(s.id)
                // kept per list and index so the row keeps the same lambda across recompositions,
                // and it plays the whole list starting at i
                val tap = remember(songs, i) { { Player.play(songs, i) } }
                val hold = remember(s.id) { { saveToggle(s) } }
                RowLine(
                    title = if (heart) "♥ ${s.title}" else s.title,
                    artist = s.artist,
                    playing = on,
                    width = each,
                    onTap = tap,
                    onLongTap = hold,
                )
            }
        }
    }
}

@Composable
private fun FindsShelf(k: Finds.Kind, week: Finds.Week) {
    // the same song can turn up more than once in a week
    val w = remember(week) { week.copy(songs = week.songs.distinctBy { it.title to it.artist }) }
    Col {
        Word(k.title.lowercase(), pixel(26.sp, Ink.bright))
        Word(k.line, pixel(16.sp, Ink.dim), padding = 10.dp)
        Word("the week of ${week.weekOf}", pixel(14.sp, Ink.dim))
        if (w.songs.isEmpty()) Word("for this week", pixel(14.sp, Ink.dim))
        if (w.songs.isEmpty()) {
            Word("nothing here yet", pixel(18.sp, Ink.dim), padding = 8.dp)
            return@Col
        }
        Word("play all", pixel(14.sp), padding = 8.dp, onClick = remember(w) { { Player.play(w.songs) } })
        Shelf { each ->
            itemsIndexed(w.songs, key = { _, s -> s.id }) { i, s ->
                val on = isPlaying(s.id)
                // i counts rows of w.songs, so playback must use w.songs; with week.songs a tap
                // after a dropped repeat would start the wrong song
                val tap = remember(w, i) { { Player.play(w.songs, i) } }
                RowLine(s.title, s.artist, playing = on, width = each, onTap = tap)
            }
        }
    }
}

// called when the lookup of a listener's name comes back
private fun broughtBack(bringing: MutableState<Boolean>, where: MutableState<String>,
    said: MutableState<String>, b: Brought?) {
    // bringing is cleared on every reply, and only a null reply sets the message, naming the value
    // held in where
    bringing.value = false
    if (b == null) said.value = "${where.value} has no listening under that name"
}
