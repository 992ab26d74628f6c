/*
 * A record's page: the album from Library by its id, or, for a YouTube song's album ("ya" ids), the
 * album on YouTube Music. Page.Tube shows a YouTube album or playlist: the kept copy first, then
 * the fresh read. Both draw the cover and words on the left and the tracks on the right; a tap
 * plays the record from that track.
 */
package app.ink.music

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** One track: its number, title, what else to say and its length; [on] while it plays. */
@Composable
internal fun TrackRow(n: String, title: String, sub: String?, length: Long, on: Boolean, onClick: () -> Unit) {
    // The whole row takes the tap, and the null indication means the tap draws no ripple or
    // highlight.
    Row(
        Modifier.fillMaxWidth().clickable(remember { MutableInteractionSource() }, null, onClick = felt(onClick = onClick))
            .padding(vertical = 7.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // An empty n drops the number column, so the title starts at the left edge. padStart only
        // pads below two characters, so "7" shows as "07" while "2.5" or "12" pass through
        // unchanged.
        if (n.isNotEmpty()) BasicText(n.padStart(2, '0'), Modifier.width(44.dp), headline(18.sp, if (on) Ink.ink else Ink.dim))
        Column(Modifier.weight(1f)) {
            BasicText(title.uppercase(), style = headline(20.sp, if (on) Ink.ink else Ink.mid), maxLines = 1, overflow = TextOverflow.Ellipsis)
            // A null or empty sub gives no second line, so the row stays one line tall.
            if (!sub.isNullOrEmpty()) BasicText(sub, style = pixel(12.sp, Ink.dim), maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        // A length of zero or less hides the time.
        if (length > 0) BasicText(clock(length), Modifier.padding(start = 16.dp), pixel(12.sp, if (on) Ink.ink else Ink.dim))
    }
}

/** The left side of a record: cover, title, who, what it holds, and the words that play it. */
@Composable
private fun RecordSide(face: Song?, title: String, artist: String, said: String, songs: List<Song>, open: (Page) -> Unit, more: @Composable () -> Unit = {}) {
    Column(Modifier.width(320.dp)) {
        // With no song to draw the cover from, there is no cover and the title moves up to the
        // top.
        if (face != null) CoverOf(face, title, Modifier.size(320.dp), 640)
        Spacer(Modifier.height(16.dp))
        BasicText(title.uppercase(), style = headline(30.sp), maxLines = 3, overflow = TextOverflow.Ellipsis)
        // The tap opens only the name before the first ", ", so "A, B" opens artist "A"; the shown
        // words keep the full string.
        if (artist.isNotEmpty()) Word(artist.lowercase(), pixel(14.sp), Modifier, 6.dp) { open(Page.Artist(artist.substringBefore(", "))) }
        BasicText(said, style = pixel(12.sp, Ink.mid))
        Spacer(Modifier.height(16.dp))
        // With no songs there is no play, no shuffle and none of the extra words, because more is
        // called only inside this row.
        if (songs.isNotEmpty()) Row(horizontalArrangement = Arrangement.spacedBy(24.dp)) {
            Word("play", pixel(14.sp), Modifier, 6.dp) { Player.play(songs) }
            // shuffled returns a new list, so the songs passed in keep their order.
            Word("shuffle", pixel(14.sp), Modifier, 6.dp) { Player.play(songs.shuffled()) }
            more()
        }
    }
}

/**
 * Ids starting with "ya" go to TubePage, with the rest of the id used as a YouTube Music browse
 * path. Any other id is looked up in Library.albums. While Library.read is false the page says
 * "reading"; once it is true, a missing album is reported as gone.
 */
@Composable
fun RecordPage(id: String, song: Song?, open: (Page) -> Unit, onClose: () -> Unit) {
    // a YouTube song's album lives on YouTube Music
    if (id.startsWith("ya")) {
        val s = song
        // remember(id) keeps one TubeAlbum per id, so TubePage's load, keyed on its url, is not
        // restarted by recomposition. Title, artist and art come from the opening song, or are
        // empty or null when there is none: id "yaXYZ" browses ".../browse/XYZ".
        TubePage(remember(id) { TubeAlbum("https://music.youtube.com/browse/${id.removePrefix("ya")}", s?.album.orEmpty(), s?.albumArtist.orEmpty(), s?.art) }, open, onClose)
        // Returning here keeps the ya path from collecting the Library and Player state below.
        return
    }
    val albums by Library.albums.collectAsState()
    val read by Library.read.collectAsState()
    val now by Player.now.collectAsState()
    // This is recomputed on each emission of albums, so a record dropped from the library turns a
    // to null and the note shows.
    val a = remember(albums, id) { albums.firstOrNull { it.id == id } }
    val menuAt = remember { mutableStateOf<Offset?>(null) }
    Column(Modifier.fillMaxSize()) {
        Close(onClose)
        if (a == null) {
            BasicText(if (read) "this record isn't here any more" else "reading", Modifier.padding(start = SIDE, top = 16.dp), pixel(12.sp, Ink.mid))
            return@Column
        }
        val list = pageList()
        // opened from a song: that song comes into view
        LaunchedEffect(a.id) { song?.let { s -> a.songs.indexOfFirst { it.id == s.id }.takeIf { it > 3 }?.let { list.scrollToItem(it - 3) } } }
        // A right-click anywhere in the row stores its offset. That opens RecordMenu at that point
        // until its dismiss callback clears the offset.
        Row(Modifier.fillMaxSize().padding(start = SIDE, top = 16.dp, end = SIDE).rightClick { menuAt.value = it }) {
            menuAt.value?.let { RecordMenu(a, it) { menuAt.value = null } }
            // A year of 0 or less is dropped. One song reads "1 song", and any other count uses
            // "songs", zero included. The parts are joined with spaced dots.
            val said = listOfNotNull(a.year.takeIf { it > 0 }?.toString(), "${a.songs.size} ${if (a.songs.size == 1) "song" else "songs"}", clock(a.length)).joinToString("  ·  ")
            RecordSide(a.songs.firstOrNull(), a.title, a.artist, said, a.songs, open) {
                Word("add to a list", pixel(14.sp, Ink.mid), Modifier, 6.dp) { open(Page.AddToMany(a.songs)) }
            }
            Spacer(Modifier.width(40.dp))
            // Disc numbers show only when the songs carry more than one distinct disc value.
            val discs = a.songs.map { it.disc }.distinct().size > 1
            LazyColumn(Modifier.weight(1f).fillMaxHeight().feather(list), list, PaddingValues(bottom = 32.dp)) {
                itemsIndexed(a.songs, key = { _, s -> s.id }) { i, s ->
                    val n = if (s.track > 0) (if (discs) "${s.disc}.${s.track}" else "${s.track}") else "${i + 1}"
                    // The second line appears only when a song's artist differs from the record's.
                    val who = s.artist.takeIf { it != a.artist }?.lowercase()
                    // A row is lit when its id matches the playing song. A tap hands Player the
                    // whole record with the tapped index.
                    TrackRow(n, s.title, who, s.duration, now?.song?.id == s.id) { Player.play(a.songs, i) }
                }
            }
        }
    }
}

/**
 * Shows a TubeAlbum's songs as they come from YouTube. Its extra word, "keep here", calls keepTube
 * on the album.
 */
@Composable
fun TubePage(a: TubeAlbum, open: (Page) -> Unit, onClose: () -> Unit) {
    val now by Player.now.collectAsState()
    // the kept copy shows at once; a fresh read replaces it when it brings songs
    val songs by produceState<List<Song>?>(null, a.url) {
        YouTube.kept(a)?.let { value = it }
        // A failed read counts as empty, so an error leaves the kept copy on screen instead of
        // clearing it.
        val fresh = runCatching { YouTube.read(a) }.getOrDefault(emptyList())
        // Empty is set only when there was no kept copy. The page then leaves "reading" and shows
        // the nothing-found line.
        if (fresh.isNotEmpty()) value = fresh else if (value == null) value = emptyList()
    }
    Column(Modifier.fillMaxSize()) {
        Close(onClose)
        Row(Modifier.fillMaxSize().padding(start = SIDE, top = 16.dp, end = SIDE)) {
            val s = songs.orEmpty()
            // The first song stands in for the cover. When the album has its own art, a copy of
            // the song carries it, so the listed song keeps its own art.
            val face = remember(a, s) { s.firstOrNull()?.let { if (a.art != null) it.copy(art = a.art) else it } }
            // While songs is null the count reads "reading". An empty dated and a zero total
            // length are left out.
            val said = listOfNotNull(a.dated.ifEmpty { null }, songs?.let { "${it.size} ${if (it.size == 1) "song" else "songs"}" } ?: "reading",
                s.sumOf { it.duration }.takeIf { it > 0 }?.let { clock(it) }).joinToString("  ·  ")
            // With no title on the album, the first song's album name is used.
            RecordSide(face, a.title.ifEmpty { s.firstOrNull()?.album.orEmpty() }, a.artist, said, s, open) {
                Word("keep here", pixel(14.sp, Ink.mid), Modifier, 6.dp) { keepTube(a) }
            }
            Spacer(Modifier.width(40.dp))
            val list = pageList()
            LazyColumn(Modifier.weight(1f).fillMaxHeight().feather(list), list, PaddingValues(bottom = 32.dp)) {
                // This line shows only once loading has ended with nothing; while songs is null
                // there is no note.
                if (songs?.isEmpty() == true) item { BasicText("youtube music gave nothing for this one", style = pixel(12.sp, Ink.mid)) }
                // Keys combine the position and the id, so a playlist holding the same song twice
                // still has unique keys.
                itemsIndexed(s, key = { i, x -> "$i:${x.id}" }) { i, x ->
                    TrackRow("${i + 1}", x.title, x.artist.takeUnless { it == a.artist }?.lowercase(), x.duration, now?.song?.id == x.id) { Player.play(s, i) }
                }
            }
        }
    }
}
