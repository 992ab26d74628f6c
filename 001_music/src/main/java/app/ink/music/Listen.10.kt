/*
 * Picks a cover for a list of songs: a dot list when Hand.dots is set, else a 2x2 grid, a single
 * cover or the lettered name, by how many distinct albums appear.
 */
package app.ink.music

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

/** A 2x2 grid of covers from four distinct albums, else a single cover, else the lettered name. */
@Composable
fun Mosaic(songs: List<Song>, name: String) {
    if (Hand.dots) { DotListCover(songs, name); return }
    // Keeps each album's first song, so albums A,A,B,C,D give A,B,C,D; recomputed only when songs
    // changes.
    val four = remember(songs) { songs.distinctBy { it.albumId }.take(4) }
    // Three distinct albums fall through to the single cover.
    if (four.size == 4) {
        Column(Modifier.fillMaxSize()) {
            four.chunked(2).forEach { row ->
                Row(Modifier.weight(1f)) {
                    row.forEach { s ->
                        CoverOf(s, s.album, Modifier.weight(1f).aspectRatio(1f), req = 320)
                    }
                }
            }
        }
    } else if (four.isNotEmpty()) {
        // Asks for a larger request size than the grid tiles, since this one cover fills the whole
        // area.
        CoverOf(four[0], four[0].album, Modifier.fillMaxSize(), req = 480)
    } else Lettered(name)
}
