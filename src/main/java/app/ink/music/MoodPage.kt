/*
 * A mood or genre from YouTube Music: its shelves of albums and playlists, regional shelves the
 * user hasn't opened last, and a word that starts the mood's own station (its playlists, the
 * picks that fit it and, for a genre, your songs that fit it).
 */
package app.ink.music

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** An album or playlist of a YouTube Music shelf as a TubeAlbum; anything else is null. */
fun tubeAlbum(i: InnerTube.Item): TubeAlbum? {
    // The subtitle is split on its bullet separator, so "Album • Some Artist • 2019" gives the
    // words Album, Some Artist and 2019.
    val words = i.subtitle.split(" • ").map { it.trim() }
    // The year is the first word made of exactly four digits, so the example gives 2019, and a
    // subtitle without such a word gives 0.
    val year = words.firstNotNullOfOrNull { w -> w.takeIf { it.length == 4 && it.all(Char::isDigit) }?.toInt() } ?: 0
    // The artist is the first word that is neither a kind label nor all digits, so "Album" and
    // "2019" are skipped and Some Artist is kept.
    val by = words.firstOrNull { w -> w.lowercase() !in setOf("album", "single", "ep", "playlist") && !w.all(Char::isDigit) }.orEmpty()
    return when {
        // Records, and ids with this prefix, become album links whose kind is "single" or "ep"
        // only when the first word says so, and is otherwise empty.
        i.kind == InnerTube.Kind.RECORD || i.id.startsWith("MPREb") ->
            TubeAlbum("https://music.youtube.com/browse/${i.id}", i.title, by, i.art, year, words.firstOrNull()?.lowercase()?.takeIf { it == "single" || it == "ep" } ?: "")
        // A playlist id loses its "VL" prefix before it goes into the list link.
        i.kind == InnerTube.Kind.PLAYLIST ->
            TubeAlbum("https://music.youtube.com/playlist?list=${i.id.removePrefix("VL")}", i.title, by, i.art)
        else -> null
    }
}

@Composable
fun MoodPage(m: InnerTube.Mood, open: (Page) -> Unit, onClose: () -> Unit) {
    val scope = rememberCoroutineScope()
    val finding = remember { mutableStateOf(false) }
    // null while reading; a failed read is an empty list
    val shelves = produceState<List<Pair<String, List<TubeAlbum>>>?>(null, m.params) {
        value = withContext(Dispatchers.IO) {
            // A failed load becomes an empty list. Shelves with no album or playlist left after
            // mapping are dropped, so a load that yields nothing usable shows the same "couldn't
            // be reached" line.
            runCatching { loadMoodShelves(m) }.getOrDefault(emptyList())
                .sortedWith(RegionalShelfOrder(m.title.lowercase()))
                .map { it.title to it.items.mapNotNull { i -> tubeAlbum(i) } }
                .filter { it.second.isNotEmpty() }
        }
    }.value
    // Only a genre gathers picks whose artist fits the title, and the result is worked out again
    // only when m changes.
    val picked = remember(m) { if (m.genre) GenrePicks.all().filter { Genres.fits(it.pick.artist, m.title) } else emptyList() }
    // Remembering pick on open keeps the same lambda, which keeps each shelf's remembered item
    // below from being rebuilt on every recomposition.
    val pick: (TubeAlbum) -> Unit = remember(open) { { a -> open(Page.Tube(a)) } }
    Column(Modifier.fillMaxSize()) {
        Close(onClose)
        val list = pageList()
        LazyColumn(Modifier.fillMaxSize().feather(list), list, PaddingValues(start = SIDE, top = 6.dp, end = SIDE, bottom = 32.dp)) {
            item {
                Column {
                    BasicText(m.title.uppercase(), style = headline(56.sp))
                    Row(Modifier.padding(top = 10.dp, bottom = 18.dp), horizontalArrangement = Arrangement.spacedBy(26.dp)) {
                        Word(if (finding.value) "finding" else "play the ${if (m.genre) "genre" else "mood"}", pixel(14.sp, if (finding.value) Ink.mid else Ink.ink), Modifier, 8.dp) {
                            // While finding is true the word does nothing, so a second tap cannot
                            // start another station. The finding state is handed to the runner
                            // along with the picks.
                            if (!finding.value) scope.launch { MoodStationRunner(m, picked, finding).start() }
                        }
                    }
                }
            }
            when {
                shelves == null -> item { BasicText("reading", style = pixel(12.sp, Ink.mid)) }
                shelves.isEmpty() -> item { BasicText("youtube music couldn't be reached", style = pixel(12.sp, Ink.mid)) }
                else -> items(shelves) { (title, albums) ->
                    Column(Modifier.padding(bottom = 26.dp)) {
                        Label(title.lowercase())
                        Spacer(Modifier.height(10.dp))
                        // The item lambda is built again only when the shelf's albums or pick
                        // change.
                        val item = remember(albums, pick) { MoodAlbumItem(albums, pick) }
                        LazyRow(horizontalArrangement = Arrangement.spacedBy(20.dp)) {
                            // The key joins the position and the url, so two tiles with the same
                            // url in one shelf still get different keys.
                            items(albums.size, key = { "$it:${albums[it].url}" }) { i -> item(this, i) }
                        }
                    }
                }
            }
        }
    }
}
