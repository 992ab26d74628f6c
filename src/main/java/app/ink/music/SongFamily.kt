/*
 * Shows every recording linked to a song as labelled rows of tappable words, and plays the one
 * that is tapped. SongFamily reads the lineage on the IO dispatcher from a cache directory, using
 * the song's title and artist. It draws nothing until that result arrives, or when the result is
 * empty. It then hands each relative to said for its text and to play for its tap action.
 */
package app.ink.music

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Everything that has been said to be the same song as the one we are holding: what it came from,
 * who covered it, what it samples and was sampled in, and its remixes.
 *
 * Nothing in the word plays *itself*: a line is somebody else's recording, so each one plays the
 * song it names.
 */
@Composable fun SongFamily(s: Song, open: (Page) -> Unit, modifier: Modifier = Modifier) {
    // The state starts as null and is loaded again whenever the title or the artist changes.
    val family by produceState<Lineage.Of?>(null, s.title, s.artist) {
        value = withContext(Dispatchers.IO) { Lineage.of(File(Home.cache, "lineage"), s.title, s.artist) }
    }
    // Until the lookup finishes, the composable emits nothing at all.
    val f = family ?: return
    if (f.empty) return
    // The scope is tied to this composition, so lookups still running are cancelled when it
    // leaves.
    val scope = rememberCoroutineScope()
    Column(modifier.padding(top = 14.dp), Arrangement.Top, Alignment.Start) {
        // The order a song's life has: what it came from, what it became, what it was folded into.
        listOf(
            Triple("the original", listOfNotNull(f.original), true),
            Triple("covered by", f.covers, false),
            Triple("samples", f.samples, true),
            Triple("sampled in", f.sampledIn, true),
            Triple("remix of", f.remixOf, true),
            Triple("remixes", f.remixes, true),
        ).filter { it.second.isNotEmpty() }.forEach { (label, songs, title) ->
            BasicText(label, Modifier.padding(top = 14.dp), pixel(12.sp, Ink.mid))
            FlowRow(horizontalArrangement = Arrangement.spacedBy(22.dp)) {
                // The third value of each triple is passed on as said's title flag, so covers show
                // only their artist, for example "x" for a cover by X.
                songs.forEach { x -> Word(said(s, x, title), pixel(14.sp), touch = 6.dp) { play(scope, open, x) } }
            }
        }
    }
}

// Covers are named by their artist; everything else by its title, with the artist added only when
// it differs from the song we are holding.
private fun said(s: Song, x: Lineage.Song, title: Boolean): String =
    (if (title) (if (x.artist.equals(s.artist, true)) x.title else "${x.title} by ${x.artist}") else x.artist).lowercase()

// A recording is somebody else's, and it plays what it names; when no match is found, the artist's
// page opens instead.
private fun play(scope: CoroutineScope, open: (Page) -> Unit, x: Lineage.Song) {
    scope.launch {
        // match gets one request, so at most one song comes back; it is queued alone and started
        // at index 0.
        val song = Import.match(listOf(SpotifyLibrary.Said(x.title, x.artist, ""))).firstOrNull()
        // The artist page opens only when match finds nothing.
        if (song != null) Player.play(listOf(song), 0) else open(Page.Artist(x.artist))
    }
}
