/*
 * Builds a year-summary section about the listener's leading artist. TopArtist takes the first
 * entry of y.artists as the lead artist, loads that artist's info asynchronously and picks a
 * portrait. It then lays out a header, the clickable dithered portrait beside the other artists
 * ranked with their counts, and a large marquee of the lead name. Every artist tap reports a
 * Page.Artist through the open callback.
 */
package app.ink.music

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable private fun Head(title: String) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Bottom) {
        Marquee(title, true, Modifier.weight(1f), 18.sp)
        Spacer(Modifier.width(12.dp)); Rule(Modifier.width(64.dp))
    }
    Spacer(Modifier.height(4.dp))
}

@Composable private fun TopArtist(y: Year, open: (Page) -> Unit) {
    // An empty artist list returns before anything is drawn, so the header is skipped too.
    val (name, n) = y.artists.firstOrNull() ?: return
    // Starts as null and restarts collection when name changes, so early frames use the song
    // fallback until info arrives.
    val info = produceState<ArtistInfo?>(null, name) { Artists.of(name).collect { value = it } }.value
    // Without a photo, fall back to the first heard song whose lead artist matches.
    val face = info?.photo?.let { remember(it) { faceSong(name, it, true) } }
        ?: y.records.firstOrNull { it.first.artist.substringBefore(", ").equals(name, true) }
            ?.let { song(it.first) }
    Head("YOUR ARTIST")
    Spacer(Modifier.height(16.dp))
    Row(verticalAlignment = Alignment.Bottom) {
        // Passing null indication makes the portrait tappable without a visual press effect.
        Box(Modifier.size(360.dp).clickable(
            remember { MutableInteractionSource() }, null) { open(Page.Artist(name)) }) {
            face?.let { Dithered(it, Modifier.fillMaxSize(), 2 * 360) }
        }
        Spacer(Modifier.width(48.dp))
        Column(Modifier.weight(1f)) {
            BasicText("$n plays, more than anyone", style = pixel(12.sp, Ink.mid), modifier = Modifier.coming(0))
            Spacer(Modifier.height(14.dp))
            // Ranks shown start at 2 because the lead artist is dropped, and the coming index
            // starts at 1 because the play-count line above uses 0.
            y.artists.drop(1).forEachIndexed { i, (a, c) ->
                Row(Modifier.padding(vertical = 6.dp).coming(i + 1),
                    verticalAlignment = Alignment.Bottom) {
                    BasicText("${i + 2}", style = pixel(12.sp, Ink.mid), modifier = Modifier.width(30.dp).padding(bottom = 4.dp))
                    Word(a.uppercase(), headline(28.sp), Modifier.weight(1f)) { open(Page.Artist(a)) }
                    BasicText("$c", style = pixel(12.sp, Ink.mid), modifier = Modifier.padding(start = 12.dp, bottom = 4.dp))
                }
            }
        }
    }
    // The lead artist's name closes the section as a large full-width marquee.
    Marquee(name, true, Modifier.fillMaxWidth(), 120.sp)
}
