/*
 * Compose UI for a curated station tile and for weekly cover art. StationTile wraps a song tile
 * and its caption in a menu, sending plain clicks to onClick and info taps to a peek of the song.
 * WeekCover chooses between Tape and Mosaic, and both draw on black inside BoxWithConstraints.
 */
package app.ink.music

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp

/** A curated station's tile, with a menu to play it or copy its song's title. */
@Composable
private fun StationTile(c: Stations.Curated, aired: Curation.Aired, onClick: () -> Unit) {
    // Keyed on onClick and c, so the menu list is rebuilt only when either changes; it holds one
    // group with two entries.
    val menu = remember(onClick, c) {
        { listOf(listOf("play" to onClick, "copy name" to { copyText(c.song.title) })) }
    }
    WithMenu(menu) {
        val song = c.song
        val label = WeekA11y.ofSong(song)
        // The tile's info action and the caption share this peek, while the tile's click runs
        // onClick, as the menu's play entry does.
        val open = { InkPeek.open(PeekTarget.CuratedSong(Curation.Graph.Star(song, c), aired)) }
        ItemTile(
            song = song,
            size = 112.dp,
            round = false,
            label = label,
            onInfo = open,
            modifier = Modifier.haptic(DropHaptics.open).clickable(role = Role.Button) { onClick() }
        )
        ItemTileCaption(song.title, song.artist, onClick = open, onInfo = open)
    }
}

/** One week's cover: a tape for a tape week, otherwise a mosaic of its songs. */
@Composable
fun WeekCover(w: Weekly.Week, modifier: Modifier) = if (w.tape) Tape(w, modifier) else Mosaic(w.songs, modifier)

/**
 * Draws a tape week on black.
 */
@Composable
fun Tape(w: Weekly.Week, modifier: Modifier) = BoxWithConstraints(modifier.background(Color.Black)) {
    // The constraints scope is passed along so tapeContent can size itself to the space it gets.
    tapeContent(w, this)
}

/** The songs as a grid of tiles on a black background. */
@Composable
fun Mosaic(songs: List<Song>, modifier: Modifier) = BoxWithConstraints(modifier.background(Color.Black)) {
    mosaicContent(songs, this)
}
