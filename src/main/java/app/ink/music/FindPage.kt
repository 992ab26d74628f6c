/*
 * Find: one field over the library and YouTube Music. What is typed is matched against the songs,
 * records and artists here at once, and sent to YouTube Music after a pause (or at once on enter).
 * A pasted link from Spotify, Apple Music, Deezer or YouTube is read into the song or record it
 * names. With nothing typed, the recent searches (Finding) come back. Escape clears, then leaves;
 * shift+enter plays what was found.
 */
package app.ink.music

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/** What a pasted link or a typed video id turned into. */
private class Pasted(val said: String, val song: Song?, val records: List<TubeAlbum>)

/**
 * Reads the query, the library, recent searches and the playing song, then builds three result
 * sets from them: local matches, YouTube Music results and a resolved pasted link. All three feed
 * one LazyColumn, and their first non-empty song list becomes what the key handler plays.
 */
@Composable
fun FindPage(open: (Page) -> Unit, onClose: () -> Unit) {
    val q = Finding.query
    val asked by Finding.asked.collectAsState()
    val recent by Finding.recent.collectAsState()
    val songs by Library.songs.collectAsState()
    val albums by Library.albums.collectAsState()
    val now by Player.now.collectAsState()
    /**
     * Counts forced searches. Tapping a recent search bumps it, and it is handed to
     * SearchKeyHandler too. Because it keys the YouTube search, a bump restarts that search, and a
     * non-zero value skips the 500 ms pause.
     */
    val forced = remember { mutableStateOf(0) }
    val focus = remember { FocusRequester() }
    /**
     * Focuses the field on first composition and again each time Finding.asked emits a new value.
     */
    LaunchedEffect(asked) { focus.requestFocus() }
    /**
     * The field's focus listener is what sets Typing.on, so leaving the page resets it here;
     * otherwise it could stay true with no field left to clear it.
     */
    DisposableEffect(Unit) { onDispose { Typing.on = false } }

    /**
     * A recognised link or a bare video id turns off all matching. The query is then only resolved
     * through the pasted branch below.
     */
    val link = PastedLink.isLink(q) || Search.tubeId(q) != null
    val typed = Search.online(q)
    // here: matched at once, best first
    val mine = remember(songs, typed, link) { if (link || !Search.enough(typed)) emptyList() else Search.best(typed, matching(songs, typed), { it.title }, { it.artist }, { it.album }).take(30) }
    /**
     * Keeps only records whose title or artist ranks against the folded query, orders them with
     * Search.best and keeps at most 16.
     */
    val records = remember(albums, typed, link) {
        if (link || !Search.enough(typed)) emptyList()
        else Search.best(typed, albums.filter { Search.rank(Search.fold(typed), it.title, it.artist) != null }, { it.title }, { it.artist }).take(16)
    }
    /**
     * Names an artist by the album artist, or, when that is blank, by the text before the first ",
     * " in the artist, so "A, B" counts as "A". Names are deduplicated before ranking, and at most
     * 12 are kept.
     */
    val artists = remember(songs, typed, link) {
        if (link || !Search.enough(typed)) emptyList()
        else songs.map { it.albumArtist.ifBlank { it.artist.substringBefore(", ") } }.distinct()
            .filter { Search.rank(it, typed.let(Search::fold)) != null }.take(12)
    }
    // YouTube Music: after a pause in the typing, or at once on enter; null while nothing is asked
    val tube by produceState<TubeFound?>(null, typed, forced.value, link) {
        // Clearing first hides an earlier query's results while the new search runs, and a null
        // value here is what shows "looking on youtube music".
        value = null
        // Leaves the value null, so no YouTube part is shown, for links, queries Search.enough
        // rejects, and whenever Local.on is set.
        if (link || !Search.enough(typed) || Local.on) return@produceState
        // produceState restarts on every change of its keys, so typing again within 500 ms cancels
        // this wait and only the last pause searches.
        if (forced.value == 0) delay(500)
        // A failed search becomes an empty TubeFound, so the page says nothing was found instead
        // of staying on "looking".
        value = YouTube.search(typed, all = true) ?: TubeFound()
    }
    // a link is read into what it names; a record is looked for on YouTube Music
    val pasted by produceState<Pasted?>(null, q, link) {
        // Reset so the previous link's result is never shown against a new query.
        value = null
        if (!link) return@produceState
        value = withContext(Dispatchers.IO) {
            val id = Search.tubeId(q)
            // A video id is tried before any link service.
            if (id != null) return@withContext Pasted("a youtube video", YouTube.byId(id), emptyList())
            // Unreadable links still produce a Pasted, so the page shows a message rather than
            // staying empty.
            val f = resolvePastedLink(q) ?: return@withContext Pasted("that link couldn't be read", null, emptyList())
            // For example, a title "Song", artist "Band" and service "spotify" give "song · band,
            // from spotify".
            val said = "${f.title} · ${f.artist}".lowercase() + ", from ${f.service}"
            // A song uses its own video id when the link gives one. Otherwise it is matched by
            // title, artist and length, with seconds multiplied by 1000. Any other kind is
            // searched as "artist title" and only its records are kept.
            if (f.kind == PastedLink.Kind.SONG) Pasted(said, f.tubeId?.let { YouTube.byId(it) } ?: YouTube.find(f.title, f.artist, f.seconds * 1000), emptyList())
            else Pasted(said, null, YouTube.search("${f.artist} ${f.title}")?.albums.orEmpty())
        }
    }
    /**
     * Local matches win, then YouTube songs, then the pasted song. The key handler is rebuilt
     * whenever this list changes.
     */
    val enter = mine.ifEmpty { tube?.songs.orEmpty() }.ifEmpty { listOfNotNull(pasted?.song) }
    val keys = remember(enter) { SearchKeyHandler(enter, forced) }

    Column(Modifier.fillMaxSize()) {
        Close(onClose)
        val list = pageList()
        LazyColumn(Modifier.fillMaxSize().feather(list), list, PaddingValues(start = SIDE, top = 6.dp, end = SIDE, bottom = 32.dp)) {
            item {
                Column(Modifier.fillMaxWidth().padding(bottom = 18.dp)) {
                    BasicTextField(
                        q, { Finding.query = it },
                        Modifier.fillMaxWidth().focusRequester(focus)
                            .onFocusChanged { Typing.on = it.isFocused }
                            .onPreviewKeyEvent(keys),
                        textStyle = headline(48.sp), singleLine = true, cursorBrush = SolidColor(Ink.ink),
                        decorationBox = { field ->
                            androidx.compose.foundation.layout.Box {
                                // The placeholder sits under the field in the same Box and shows
                                // only while the query is completely empty.
                                if (q.isEmpty()) BasicText("FIND", style = headline(48.sp, Ink.dim))
                                field()
                            }
                        },
                    )
                    BasicText("a song, a record, an artist, or a link from spotify, apple music, deezer or youtube", style = pixel(12.sp, Ink.mid))
                }
            }
            // A blank query, including whitespace only, shows just the recent searches and then
            // returns before any results are added.
            if (q.isBlank()) {
                if (recent.isNotEmpty()) {
                    item { Label("you looked for") }
                    // Setting the query and bumping forced makes the recent search run at once,
                    // without the typing pause.
                    items(recent) { r -> Word(r.lowercase(), pixel(14.sp), Modifier.padding(vertical = 2.dp), 6.dp) { Finding.query = r; forced.value++ } }
                    item { Word("forget them", pixel(12.sp, Ink.dim), Modifier.padding(top = 10.dp), 6.dp) { Finding.forget() } }
                }
                return@LazyColumn
            }
            // A pasted result comes first, under its own label.
            pasted?.let { p ->
                item { Label(p.said) }
                p.song?.let { s -> item { FoundRow(s, now?.song?.id == s.id) { Player.play(listOf(s)) } } }
                if (p.records.isNotEmpty()) item { TubeShelf(p.records, open) }
                // Shown when the link resolved to neither a song nor any record.
                if (p.song == null && p.records.isEmpty()) item { BasicText("nothing found for it", style = pixel(12.sp, Ink.mid)) }
            }
            if (!link) {
                // Local artists carry an empty id, while YouTube artists below carry theirs. Both
                // are passed to Page.Artist.
                found("here", mine, records, artists.map { it to "" }, emptyList(), now, open)
                when {
                    Local.on -> {}
                    // Covers the wait before the first YouTube result. Queries Search.enough
                    // rejects show no status at all.
                    tube == null && Search.enough(typed) -> item { BasicText("looking on youtube music", Modifier.padding(top = 18.dp), pixel(12.sp, Ink.mid)) }
                    tube != null -> {
                        val t = tube!!
                        // All three lists empty means either no results or a search that failed
                        // and became an empty TubeFound, so one message covers both.
                        if (t.songs.isEmpty() && t.albums.isEmpty() && t.artists.isEmpty()) item { BasicText("nothing on youtube music, or it couldn't be reached", Modifier.padding(top = 18.dp), pixel(12.sp, Ink.mid)) }
                        else found("on youtube music", t.songs, emptyList(), t.artists.map { it.name to it.id }, t.albums + t.lists, now, open)
                    }
                }
            }
        }
    }
}

/** One part of what was found: its songs, records and artists. */
private fun LazyListScope.found(
    title: String, songs: List<Song>, records: List<Album>, artists: List<Pair<String, String>>,
    tubes: List<TubeAlbum>, now: Player.Now?, open: (Page) -> Unit,
) {
    // An empty section adds nothing, not even its label.
    if (songs.isEmpty() && records.isEmpty() && artists.isEmpty() && tubes.isEmpty()) return
    item { Column(Modifier.padding(top = 14.dp)) { Label(title) } }
    if (artists.isNotEmpty()) item {
        Row(Modifier.padding(vertical = 8.dp), horizontalArrangement = Arrangement.spacedBy(22.dp)) {
            // Only the first six artists are shown, on one row.
            artists.take(6).forEach { (name, id) -> Word(name.uppercase(), headline(22.sp), Modifier, 6.dp) { open(Page.Artist(name, id)) } }
        }
    }
    if (records.isNotEmpty()) item {
        LazyRow(Modifier.padding(vertical = 8.dp), horizontalArrangement = Arrangement.spacedBy(20.dp)) {
            items(records, key = { it.id }) { a -> RecordTile(a, Modifier.width(160.dp)) { open(Page.Record(a.id)) } }
        }
    }
    if (tubes.isNotEmpty()) item { TubeShelf(tubes, open) }
    // Keys combine the section title, the index and the song id, so the same song in both
    // sections, or twice in one list, never repeats a key. A tap plays the whole section starting
    // at that song.
    itemsIndexed(songs, key = { i, s -> "$title:$i:${s.id}" }) { i, s -> FoundRow(s, now?.song?.id == s.id) { Player.play(songs, i) } }
}

/** YouTube Music records and playlists in a row. */
@Composable
private fun TubeShelf(tubes: List<TubeAlbum>, open: (Page) -> Unit) {
    LazyRow(Modifier.padding(vertical = 8.dp), horizontalArrangement = Arrangement.spacedBy(20.dp)) {
        // The index is part of the key, so two entries with the same url don't collide.
        itemsIndexed(tubes, key = { i, a -> "$i:${a.url}" }) { _, a ->
            Column(Modifier.width(160.dp)) {
                Opens(Modifier.size(160.dp), { open(Page.Tube(a)) }) { TubeCover(a) }
                Spacer(Modifier.height(8.dp))
                BasicText(a.title.uppercase(), style = headline(14.sp), maxLines = 2, overflow = TextOverflow.Ellipsis)
                BasicText(a.artist.lowercase(), style = pixel(12.sp, Ink.mid), maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }
    }
}

/** A found song: its cover, title, who and where from; a tap plays. */
@Composable
private fun FoundRow(s: Song, on: Boolean, onClick: () -> Unit) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = androidx.compose.ui.Alignment.CenterVertically) {
        // A song with no album uses its title as the cover key instead.
        CoverOf(s, s.album.ifEmpty { s.title }, Modifier.size(44.dp), 120)
        Spacer(Modifier.width(14.dp))
        Column(Modifier.weight(1f)) {
            // Empty artist or album parts are dropped before joining, so no stray separator
            // appears.
            TrackRow("", s.title, listOf(s.artist, s.album).filter { it.isNotEmpty() }.joinToString("  ·  ").lowercase(), s.duration, on, onClick)
        }
    }
}
