/*
 * Shows curated stations as a lazy list of fixed-width tiles, each with a square cover, a city
 * line and a second line of text. Each tile reads the shared player state and treats itself as
 * current when the loaded song id matches its station's song id. The second line shows the aired
 * slot when one is given and the station's own line otherwise.
 */
package app.ink.music

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// The lazy station list and the tile content that draws a station's cover and its now-playing lines.
private fun LazyListScope.inkRadioItems(
    stations: List<Stations.Curated>,
    air: List<Curation.Aired>
) {
    // Compose requires keys to be unique within the list, so inkRadioKey must never give two
    // stations the same key.
    items(stations, key = { inkRadioKey(it) }) { inkRadioItem(it, stations, air) }
}

@Composable
private fun stationTileContent(
    c: Stations.Curated,
    onClick: () -> Unit,
    slot: Curation.Aired?
) {
    // Recomposes the tile on every player emission; a null value means nothing is loaded, so on is
    // false.
    val now by Player.now.collectAsState()
    val on = now?.song?.id == c.song.id
    // Remembered so clicks keep one interaction source across recompositions; the null indication
    // shows no ripple.
    val src = remember { MutableInteractionSource() }
    // The cover fills this 200dp width at a 1:1 ratio, so it is 200 by 200dp.
    Column(
        Modifier
            .width(200.dp)
            .clickable(src, null, onClick = felt(onClick = onClick)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // The cover only animates when this station is the one loaded and it is actually playing.
        StationCover(c.song, Modifier.fillMaxWidth().aspectRatio(1f), on && now?.playing == true)
        Spacer(Modifier.height(8.dp))
        // With city "Lagos" and on true this reads "on now · lagos" in Ink.ink; a paused current
        // station still gets the prefix.
        BasicText(
            text = (if (on) "on now · " else "") + c.city.lowercase(),
            style = pixel(12.sp, if (on) Ink.ink else Ink.mid),
            maxLines = 1, overflow = TextOverflow.Ellipsis
        )
        Spacer(Modifier.height(2.dp))
        // With slot title "Blue" and artist "Kay" this reads "playing blue by kay", ellipsized
        // after two lines.
        if (slot != null) BasicText(
            text = ("playing ${slot.title} by ${slot.artist}").lowercase(),
            style = pixel(12.sp, Ink.dim),
            maxLines = 2, overflow = TextOverflow.Ellipsis
        ) else BasicText(
            text = c.line.lowercase(),
            style = pixel(12.sp, Ink.dim),
            maxLines = 2, overflow = TextOverflow.Ellipsis
        )
    }
}
