/*
 * Resolves a listening-history entry to a library song and lays it out as a card. The song is
 * matched by id first, then by case-insensitive title and artist. When no match exists, the song
 * is null, the cover gets no song, and the replay button is left out.
 */
package app.ink.music

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

// Anniversary card: how many years of listening, the first song played with its cover,
// title and artist, and a button to play it again when the song is still in the library.

@Composable
private fun Anniversary(f: History.Heard) {
    val years = Eggs.anniversary(f.at)
    // Both lookups sit inside remember keyed on f, so they run once per history entry rather than
    // on every recomposition.
    val song = remember(f) { Library.song(f.id)
        ?: Library.songs.value.firstOrNull { it.title.equals(f.title, true) && it.artist.equals(f.artist, true) } }
    // English month names are used whatever the device locale, then lowercased to match the card's
    // lowercase subtitle style.
    val day = remember(f) { SimpleDateFormat("d MMMM yyyy", Locale.ENGLISH).format(Date(f.at)).lowercase() }

    Column {
        // Exactly one year takes the singular headline; any other count is spelled with the
        // number.
        Section(
            if (years == 1) "A YEAR OF INK MUSIC" else "$years YEARS OF INK MUSIC",
            "the first song you played here, $day"
        )
        Row(verticalAlignment = Alignment.CenterVertically) {
            // An empty album name falls back to the song title for the cover.
            CoverOf(song, f.album.ifEmpty { f.title }, Modifier.size(96.dp), 300)
            Spacer(Modifier.width(20.dp))
            Column(Modifier.weight(1f)) {
                BasicText(f.title.uppercase(), style = headline(28.sp), overflow = TextOverflow.Ellipsis, maxLines = 2)
                BasicText(f.artist.lowercase(), style = pixel(13.sp, Ink.mid))
            }
            // Starts playback with a one-song queue holding just this track.
            if (song != null) Word("PLAY IT AGAIN", headline(18.sp), gap = 8.dp) { Player.play(listOf(song)) }
        }
    }
}
