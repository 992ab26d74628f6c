/*
 * The tiles the shelves and grids are built from: a square cover with two lines under it.
 * CoverOf draws a song's cover in the print chosen in CoverPrint, or the name on a plain plate
 * while there is no cover; UnderCover writes the title and the line beneath. The tiles put the
 * two together for one kind of thing each. Taps run through felt, with no ripple, and a right
 * click opens the tile's menu where it has one.
 */
package app.ink.music

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

// The two lines under a cover: the title uppercased in the headline face, up to two lines, and
// the line beneath lowercased in the pixel face, one line.
@Composable
fun UnderCover(title: String, sub: String) {
    Column {
        BasicText(title.uppercase(), style = headline(14.sp), maxLines = 2, overflow = TextOverflow.Ellipsis)
        BasicText(sub.lowercase(), style = pixel(12.sp, Ink.mid), maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

// A song's cover at [px], in the chosen print. With no song, or until its cover has come, the
// name stands on a plain plate. [playing] is given only where the cover stands for what plays
// now: the album's moving cover then loops over it, paused while the song is.
@Composable
fun CoverOf(song: Song?, name: String, modifier: Modifier = Modifier, px: Int = 640, playing: Boolean? = null) {
    val cover = rememberCover(song, px)
    BoxWithConstraints(modifier.background(Ink.plate).clipToBounds()) {
        if (song == null || cover == null) NameCover(name, minOf(maxWidth, maxHeight))
        else {
            Covered(song, Modifier.fillMaxSize(), px)
            if (playing != null) MovingCover(song.artist, song.album, song.title, cover.accent, playing, Modifier.fillMaxSize())
        }
    }
}

// A tile that is a column: tapping anywhere on it runs [onClick].
@Composable
private fun Tile(modifier: Modifier, onClick: () -> Unit, content: @Composable () -> Unit) {
    Column(
        modifier.clickable(remember { MutableInteractionSource() }, null, onClick = felt(onClick = onClick)),
        verticalArrangement = Arrangement.Top,
    ) { content() }
}

// A YouTube album or playlist: its cover, the title, and [subtitle] or the artist beneath. The
// menu plays, shuffles or opens it.
@Composable
fun TubeTile(album: TubeAlbum, modifier: Modifier = Modifier, subtitle: String? = null, onClick: () -> Unit) {
    WithMenu(remember(album, onClick) { {
        listOf(listOf(
            "open" to onClick,
            "play" to { playTube(album) },
            "shuffle" to { playTube(album, shuffle = true) },
            "play next" to { playTube(album, next = true) },
        ))
    } }) {
        Tile(modifier, onClick) {
            Box(Modifier.fillMaxWidth().aspectRatio(1f).background(Ink.plate)) { TubeCover(album) }
            Spacer(Modifier.height(8.dp))
            UnderCover(album.title, subtitle ?: album.artist)
        }
    }
}

// A YouTube album on a shelf, at the shelf's tile width.
@Composable
fun AlbumTile(album: TubeAlbum, onClick: () -> Unit) = TubeTile(album, Modifier.width(170.dp), onClick = onClick)

// A record of the library: its cover, the title, and [subtitle] or the artist beneath; the
// record menu on a right click.
@Composable
fun RecordTile(album: Album, modifier: Modifier = Modifier, subtitle: String? = null, onClick: () -> Unit) {
    val menuAt = remember { mutableStateOf<androidx.compose.ui.geometry.Offset?>(null) }
    Box(modifier.rightClick { menuAt.value = it }) {
        Tile(Modifier.fillMaxWidth(), onClick) {
            val first = album.songs.firstOrNull()
            CoverOf(first, album.title, Modifier.fillMaxWidth().aspectRatio(1f), Covers.GRID)
            Spacer(Modifier.height(8.dp))
            UnderCover(album.title, subtitle ?: album.artist)
        }
        menuAt.value?.let { RecordMenu(album, it) { menuAt.value = null } }
    }
}

// An artist of the library: their face once found, else the cover of one of theirs, with how
// much of theirs there is beneath; the artist menu on a right click.
@Composable
fun ArtistTile(artist: ArtistEntry, covers: List<Song>, onClick: () -> Unit) {
    val face = rememberFace(artist.name, null)
    val menuAt = remember { mutableStateOf<androidx.compose.ui.geometry.Offset?>(null) }
    Box(Modifier.rightClick { menuAt.value = it }) {
        Tile(Modifier.fillMaxWidth(), onClick) {
            CoverOf(face ?: covers.firstOrNull(), artist.name, Modifier.fillMaxWidth().aspectRatio(1f), 300)
            Spacer(Modifier.height(8.dp))
            val records = if (artist.records == 1) "1 record" else "${artist.records} records"
            val songs = if (artist.songs == 1) "1 song" else "${artist.songs} songs"
            UnderCover(artist.name, "$records  ·  $songs")
        }
        menuAt.value?.let { ArtistMenu(artist.name, it) { menuAt.value = null } }
    }
}

// A mood or genre: the art of its first shelf once found, else its name on a plate. [played]
// marks the ones the library has played, their name in full ink.
@Composable
fun GenreTile(name: String, played: Boolean, params: String?, onClick: () -> Unit) {
    val art by produceState(GenreArt.kept(name), params, name) { with(GenreTileArt(params, name)) { load() } }
    Tile(Modifier.fillMaxWidth(), onClick) {
        val face = art?.let { remember(name, it) { faceSong(name, it) } }
        CoverOf(face, name, Modifier.fillMaxWidth().aspectRatio(1f), 300)
        Spacer(Modifier.height(8.dp))
        BasicText(name.uppercase(), style = headline(14.sp, if (played) Ink.ink else Ink.mid),
            maxLines = 2, overflow = TextOverflow.Ellipsis)
    }
}

// A pick from the critics or the editors: its cover, the title and the artist, or what a tap
// is doing. A tap plays it, from [from] when it sits in a shelf of songs, or opens its record;
// it counts as seen once shown.
@Composable
fun PickTile(s: Picks.Shown, open: (Page) -> Unit, from: List<Picks.Shown>? = null) {
    val scope = rememberCoroutineScope()
    val status = remember { mutableStateOf<String?>(null) }
    LaunchedEffect(s.pick) { markPickSeen(s) }
    val play = { scope.launch { playOrOpenPick(from, s, status, open) }; Unit }
    WithMenu(remember(s, open) { {
        listOf(listOf("play" to play, "copy link" to { scope.launch { copyPickLink(s) }; Unit }))
    } }) {
        Tile(Modifier.fillMaxWidth(), play) {
            CoverOf(s.face, s.pick.title, Modifier.fillMaxWidth().aspectRatio(1f), Covers.GRID)
            Spacer(Modifier.height(8.dp))
            UnderCover(s.pick.title, status.value ?: s.pick.artist)
        }
    }
}

// A pick in a shelf row.
@Composable
fun ShelfItem(s: Picks.Shown, open: (Page) -> Unit) = Box(Modifier.width(176.dp)) { PickTile(s, open) }

// A YouTube album in a page's grid, filling its cell; a tap opens it.
@Composable
fun AlbumItem(album: TubeAlbum, open: (Page) -> Unit) = TubeTile(album, Modifier.fillMaxWidth()) { open(Page.Tube(album)) }

// A week's songs as a grid of covers, [cols] to a row; a tap hands that song to [onTile].
@Composable
fun CoverGrid(w: Weekly.Week, cols: Int, onTile: (Song) -> Unit) {
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        w.songs.chunked(cols).forEach { row ->
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                row.forEach { s ->
                    Box(Modifier.weight(1f)) {
                        Tile(Modifier.fillMaxWidth(), { onTile(s) }) {
                            CoverOf(s, s.album.ifEmpty { s.title }, Modifier.fillMaxWidth().aspectRatio(1f), 320)
                            Spacer(Modifier.height(8.dp))
                            UnderCover(s.title, s.artist)
                        }
                    }
                }
                // A short last row keeps its tiles at the same width as the rows above.
                repeat(cols - row.size) { Spacer(Modifier.weight(1f)) }
            }
        }
    }
}
