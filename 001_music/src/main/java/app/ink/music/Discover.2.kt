/*
 * Builds the discovery sections of the music screen: a grid of personal mixes, a shelf of songs
 * tied to one loved seed song, and a shelf of radio squares for releases. Each section collects
 * its data from Discover state, so it recomposes when that state changes. When there is nothing to
 * show, a section returns early and draws nothing. MadeForYou removes blocked songs before layout
 * and passes each remaining mix to MixRow, which draws a cover collage, text lines and play
 * controls. Every tap and menu entry ends in Player.play or HereLists.make.
 */
package app.ink.music

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.itemsIndexed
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

@Composable
fun MadeForYou() {
    // Collected as state so a new set of mixes redraws the grid.
    val made by Discover.mixes.collectAsState()
    val kept by Blocked.kept.collectAsState()
    // recomputed whenever the mixes or the blocked set change
    val mixes = remember(made, kept) {
        made
            .map { it.copy(songs = it.songs.filterNot(Blocked::hides)) }
            .filter { it.songs.isNotEmpty() }
    }
    if (mixes.isEmpty()) return
    Column {
        Section("MADE FOR YOU", "from what you play, new each day or each monday")
        BoxWithConstraints(Modifier.fillMaxWidth()) {
            // The grid has two columns only when the width is over 1000 dp. Otherwise there is one
            // column.
            val across = if (maxWidth > 1000.dp) 2 else 1
            Column(verticalArrangement = Arrangement.spacedBy(22.dp)) {
                // Example with three mixes and two columns: the chunks are [m1, m2] and [m3].
                mixes.chunked(across).forEach { line ->
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(28.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        line.forEach { mix ->
                            MixRow(mix, Modifier.weight(1f))
                        }
                        // Each missing cell is filled with a weighted spacer. In the example, m3
                        // keeps half the width instead of stretching across the whole row.
                        repeat(across - line.size) { Spacer(Modifier.weight(1f)) }
                    }
                }
            }
        }
    }
}

@Composable
private fun MixRow(mix: Discover.Mix, modifier: Modifier) {
    Box(modifier) {
        // The menu has two groups of actions. The saved list takes the mix title in lowercase.
        WithMenu({ listOf(
            listOf(
                "play" to { Player.play(mix.songs) },
                "shuffle" to { Player.play(mix.songs.shuffled()) },
            ),
            listOf("keep as a list" to { HereLists.make(mix.title.lowercase(), mix.songs) }),
        ) }) {
            Row(
                Modifier
                    .fillMaxWidth()
                    .clickable(
                        interactionSource = remember { MutableInteractionSource() },
                        indication = null,
                        onClick = felt { Player.play(mix.songs) },
                    ),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Takes at most four songs with different albumId values, which fill a 2 by 2
                // collage of 56 dp tiles in the 112 dp box. With three albums, the second row
                // holds a single tile.
                val faces = remember(mix) { mix.songs.distinctBy { it.albumId }.take(4) }
                Column(Modifier.size(112.dp)) {
                    faces.chunked(2).forEach { line ->
                        Row(verticalAlignment = Alignment.Top) {
                            line.forEach { song ->
                                CoverOf(song, song.album.ifEmpty { song.title }, Modifier.size(56.dp), 160)
                            }
                        }
                    }
                }
                Spacer(Modifier.width(18.dp))
                Column(Modifier.weight(1f)) {
                    BasicText(
                        mix.title.uppercase(),
                        style = headline(24.sp),
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    Spacer(Modifier.height(4.dp))
                    BasicText(
                        mix.said,
                        style = pixel(12.sp, Ink.mid),
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                    Spacer(Modifier.height(4.dp))
                    BasicText(
                        mix.fresh,
                        style = pixel(12.sp, Ink.dim),
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    MixProgress(mix.title)
                }
                MixWord(mix.title, mix.songs, Modifier.padding(start = 12.dp))
                Word(
                    "play",
                    pixel(14.sp),
                    Modifier.padding(start = 12.dp),
                    padX = 8.dp,
                ) { Player.play(mix.songs) }
            }
        }
    }
}

@Composable
fun BecauseYouLoved(open: (Page) -> Unit) {
    val b by Discover.because.collectAsState()
    // If nothing has been loved yet, the value is null and the whole section is skipped.
    val (seed, songs) = b ?: return
    val shown = shownSongs(songs)
    Column {
        Section(
            "BECAUSE YOU LOVED ${seed.title.uppercase()}",
            "${seed.artist.lowercase()} · songs from its radio you've never played",
        ) {
            // Plays the filtered list, not the raw one, so it matches the covers on screen.
            Word("play all", pixel(14.sp), padX = 8.dp) { Player.play(shown) }
        }
        Shelf {
            // The keys are song ids, so the ids in the shown list must be unique for the lazy row.
            // Tapping the cover at an index starts playback of the shown list at that song.
            itemsIndexed(shown, key = { _, s -> s.id }) { index, song ->
                CoverOf(song, song.title, Modifier.size(160.dp).clickable { Player.play(shown, index) }, 160)
            }
        }
    }
}

@Composable
fun NewToYou(open: (Page) -> Unit) {
    val releases = shown(Discover.newToYou) { "" to it.artist.name }
    // An empty result hides the section, header included.
    if (releases.isEmpty()) return
    Column {
        Section(
            "NEW TO YOU",
            "close to what you play, and you haven't played them yet",
        ) {
        }
        Shelf {
            // Keyed by artist name, so each artist may appear only once among the releases. Each
            // square is built from that release's single seed.
            itemsIndexed(releases, key = { _, n -> n.artist.name }) { _, release ->
                RadioSquare(
                    "MORE LIKE ${release.artist.name.uppercase()}",
                    listOf(release.seed),
                    open,
                    art = true,
                )
            }
        }
    }
}
