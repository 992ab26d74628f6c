/*
 * Turns outside playlist entries into playable songs. A library song with the same title and
 * artist key is used first, and otherwise YouTube is searched. Results keep input order, with null
 * where nothing matched, and the callback reports the running count.
 */
package app.ink.music

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.CoroutineScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.awt.FileDialog
import java.awt.Frame
import java.io.File
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Resolve playlists that came from somewhere else into songs we can actually play.
object Import {

    // Searches run together, in batches of eight.
    suspend fun match(
        songs: List<SpotifyLibrary.Said>,
        found: (Int) -> Unit = {}
    ): List<Song?> = coroutineScope {
        // Your own library first. If you already own the song there is nothing to search for.
        val mine = Library.songs.value.associateBy { Radio.key(it.title, it.artist) }
        var done = 0
        // Each chunk is awaited before the next starts, so at most eight searches run at once, and
        // flatMap keeps results in order.
        songs.chunked(8).flatMap { chunk ->
            chunk.map { s ->
                async(Dispatchers.IO) {
                    val have = mine[Radio.key(s.title, s.artist)]
                    // The artist check applies only to the search result; a library hit is kept as
                    // it is.
                    val got = have ?: YouTube.find(s.title, s.artist, s.ms)
                        // have it only if the artist matches too
                        ?.takeIf { SpotifyLibrary.sameArtist(it.artist, s.artist) }
                    // Count from whichever lane finishes, not list order.
                    synchronized(Import) { done += 1; found(done) }
                    got
                }
            }.awaitAll()
        }
    }
}

/*
 * Brings a Spotify playlist into the app and lets the user play its matched songs or save them as
 * a list. The list comes either from the phone's sign-in, read through a pass, or from a file
 * picked on disk. Either way it lands in chosen, which starts matching; the matched result then
 * drives the song rows and MakeIt. MakeIt saves the found songs as a list here, on YouTube Music
 * or on the server. For a list that came from Spotify, InStepLine can then tie the new list to its
 * source.
 */
/**
 * Bring a playlist from Spotify: read it through the phone's sign-in or from
 * a file, match its songs, then play them or make a list of them here, on
 * YouTube Music or on the server.
 */

@Composable
fun InStepLine(where: String, target: String, name: String) {
    val scope = rememberCoroutineScope()
    val links by InStep.links.collectAsState()
    // a link is matched on both where and target, so the same list id can be linked in one place
    // and not in another
    val link = links.firstOrNull { it.where == where && it.target == target }
    val pass by SpotifyHanded.pass.collectAsState()
    // the spotify list of the same name, looked up when there is a pass
    // and no link yet
    val theirs by produceState<SpotifyLibrary.Theirs?>(null, target, link, pass) {
        if (link == null && pass != null) value = InStep.sameNamed(name)
    }
    // keyed on target, so a message left by one list is not shown under another
    val said = remember(target) { mutableStateOf<String?>(null) }
    if (link != null) {
        Row(Modifier.padding(top = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            BasicText(
                "in step with spotify: its new songs come here too",
                style = pixel(12.sp, Ink.mid),
            )
            Spacer(Modifier.width(16.dp))
            // once unlinked, links changes, link turns null and the row gives way to the
            // keep-in-step word when a same-named list is found
            Word("stop", pixel(12.sp, Ink.mid), touch = 8.dp) { InStep.unlink(where, target) }
        }
    } else if (theirs != null) {
        Word(
            "keep in step with spotify", pixel(13.sp, Ink.mid),
            Modifier.padding(top = 4.dp), touch = 8.dp,
        ) {
            // theirs is a delegated state and can't be smart cast, so it is copied to a local; if
            // it has gone since the word was drawn, the tap does nothing
            val t = theirs ?: return@Word
            said.value = "reading it on spotify"
            scope.launch { linkInStep(t, where, target, said) }
        }
    }
    said.value?.let { BasicText(it, style = pixel(12.sp, Ink.mid)) }
}

@Composable
fun ImportPage(open: (Page) -> Unit) {
    val scope = rememberCoroutineScope()
    val pass by SpotifyHanded.pass.collectAsState()
    val theirs = remember { mutableStateOf<List<SpotifyLibrary.Theirs>?>(null) }
    val chosen = remember { mutableStateOf<SpotifyLibrary.Listed?>(null) }
    val fromSpotify = remember { mutableStateOf<String?>(null) } // the id of the theirs chosen
    val matched = remember { mutableStateOf<List<Song?>?>(null) }
    val said = remember { mutableStateOf<String?>(null) }

    // the playlists read from a file
    val lists = remember { mutableStateOf<List<SpotifyLibrary.Listed>?>(null) }
    // songs read so far of a picked spotify list, while it is being read
    val reading = remember { mutableStateOf<Int?>(null) }
    val progress = remember { mutableStateOf(0) }

    // theirs is only ever filled while it is still null, so a later change of pass does not read
    // the lists again while this page is kept
    LaunchedEffect(pass) {
        val p = pass ?: return@LaunchedEffect
        if (theirs.value == null) {
            theirs.value = withContext(Dispatchers.IO) { runCatching { SpotifyLibrary.playlists(p) }.getOrNull() }
        }
    }

    // keyed on chosen, so choosing another list cancels a match still running and starts a fresh
    // one
    LaunchedEffect(chosen.value) {
        val c = chosen.value ?: return@LaunchedEffect
        progress.value = 0
        // clearing matched first shows the "finding" line again and stops the old songs from being
        // drawn against the new list
        matched.value = null
        // the result is read by the same index as c.songs further down: an entry is null where no
        // song was found
        matched.value = Import.match(c.songs) { progress.value = it }
    }

    fun pick(t: SpotifyLibrary.Theirs) = importPagePick(t, scope, pass, reading, said, chosen, fromSpotify)

    fun file() {
        val d = FileDialog(null as Frame?, "A playlist from Spotify", FileDialog.LOAD)
        // FileDialog is modal, so this returns once the user has closed it; file is null when they
        // cancelled
        d.isVisible = true
        val file = d.file ?: return
        val f = File(d.directory, file)
        // the file name, underscores as spaces, is handed to the parser as the name
        val read = runCatching {
            // for example road_trip.csv is handed the name "road trip"
            SpotifyLibrary.parse(readText(f), f.nameWithoutExtension.replace('_', ' '))
        }.getOrDefault(emptyList())
        lists.value = read
        // one playlist is chosen at once; with several, chosen stays null and the picker below
        // lists them; with none, the message below shows
        chosen.value = read.singleOrNull()
        matched.value = null
        // a list read from a file has no Spotify id, so nothing made from it is offered keeping in
        // step
        fromSpotify.value = null
        said.value = if (read.isEmpty()) "no playlist in that file: an exportify csv, or spotify's Playlist1.json" else null
    }

    val c = chosen.value
    val m = matched.value

    LazyColumn(
        Modifier.fillMaxSize(),
        contentPadding = PaddingValues(start = SIDE, top = 24.dp, end = SIDE, bottom = 40.dp),
    ) {
        item {
            BasicText(
                (c?.name ?: "FROM SPOTIFY").uppercase(),
                style = headline(44.sp),
                maxLines = 3,
                overflow = TextOverflow.Ellipsis,
            )
            Spacer(Modifier.height(10.dp))
            // the header has four states in order: reading a Spotify list, nothing chosen yet,
            // matching, and matched
            if (c == null && reading.value != null) {
                // a picked spotify list is being read: the songs so far
                BasicText(
                    "reading it: ${reading.value} songs",
                    style = pixel(12.sp, Ink.mid),
                )
            } else if (c == null) {
                BasicText(
                    if (pass != null)
                        "your spotify playlists, from your phone's sign-in. pick one, or a file"
                    else
                        "your spotify playlists come from your phone's sign-in: open ink music there while it's paired. or a file: an exportify.app csv, or spotify's own download (Playlist1.json)",
                    Modifier.padding(bottom = 12.dp), pixel(12.sp, Ink.mid),
                )
                Row(verticalAlignment = Alignment.Top) {
                    Word("choose a file", pixel(14.sp), Modifier.padding(end = 26.dp), touch = 8.dp) {
                        file()
                    }
                    Word("exportify.app", pixel(14.sp, Ink.mid), touch = 8.dp) {
                        browse("https://exportify.app")
                    }
                }
            } else if (m == null) {
                BasicText("finding ${progress.value} of ${c.songs.size}", style = pixel(12.sp, Ink.mid))
            } else {
                // unmatched songs are dropped; yours counts those not found on YouTube, so 20
                // songs with 15 found and 4 of them on YouTube reads "15 of 20 found   11 yours"
                val found = m.filterNotNull()
                val yours = found.count { !it.tube }
                BasicText(
                    "${found.size} of ${c.songs.size} found   $yours yours",
                    style = pixel(12.sp, Ink.mid),
                )
                Spacer(Modifier.height(14.dp))
                Word("play it", pixel(14.sp), touch = 8.dp) { Player.play(found) }
                // MakeIt gets the found songs to save and the full Spotify song list alongside
                // them
                MakeIt(c.name, found, open, fromSpotify.value, c.songs)
            }
            said.value?.let { BasicText(it, Modifier.padding(top = 10.dp), pixel(12.sp, Ink.mid)) }
            Spacer(Modifier.height(14.dp))
        }

        // the spotify playlists from the phone's sign-in: one word to read one
        if (c == null && reading.value == null) {
            theirs.value?.let { all ->
                items(all, key = { it.id }) { t ->
                    Column(Modifier.padding(bottom = 11.dp)) {
                        Word(t.name, pixel(15.sp), touch = 8.dp) { pick(t) }
                        if (t.by.isNotBlank()) BasicText(t.by.lowercase(), Modifier.padding(top = 2.dp), pixel(11.sp, Ink.dim))
                    }
                }
            }
        }
        // a file with more than one playlist: pick the one to bring
        if (c == null) {
            // a single-playlist file was already chosen, so the picker only shows for more than
            // one
            lists.value?.takeIf { it.size > 1 }?.let { all ->
                items(all) { l ->
                    Column(Modifier.padding(bottom = 11.dp)) {
                        // picking here leaves fromSpotify null, as for any file list
                        Word(l.name, pixel(15.sp), touch = 8.dp) { chosen.value = l }
                        BasicText("${l.songs.size} songs", Modifier.padding(top = 2.dp), pixel(11.sp, Ink.dim))
                    }
                }
            }
        }

        // the songs, each with where it was found
        if (c != null && m != null) {
            itemsIndexed(c.songs) { i, sung ->
                val song = m[i]
                Column(Modifier.padding(bottom = 11.dp)) {
                    BasicText(
                        sung.title.uppercase(), style = pixel(14.sp),
                        maxLines = 1, overflow = TextOverflow.Ellipsis, softWrap = false,
                    )
                    BasicText(
                        sung.artist + if (song != null) (if (song.tube) "   on youtube" else "   in yours") else "",
                        Modifier.padding(top = 2.dp),
                        style = pixel(12.sp, Ink.mid), maxLines = 1,
                        overflow = TextOverflow.Ellipsis, softWrap = false,
                    )
                }
            }
        }
    }
}

// reads the songs of a spotify list, then it becomes the chosen one
internal fun importPagePick(t: SpotifyLibrary.Theirs, scope: CoroutineScope, pass: SpotifyCanvas.Pass?,
                            reading: MutableState<Int?>, said: MutableState<String?>,
                            chosen: MutableState<SpotifyLibrary.Listed?>, fromSpotify: MutableState<String?>) =
    scope.launch {
        // with no pass the tap does nothing; setting reading to 0 swaps the header to the
        // reading line and hides the picker list until it is done
        val p = pass ?: return@launch
        reading.value = 0
        said.value = null
        val songs = withContext(Dispatchers.IO) { importSongs(t, p, reading) }
        reading.value = null
        if (songs.isNullOrEmpty()) {
            said.value = "spotify didn't give that one's songs"
        } else {
            // fromSpotify is set together with chosen; it is what lets MakeIt offer keeping
            // the made list in step
            chosen.value = SpotifyLibrary.Listed(t.name, songs)
            fromSpotify.value = t.id
        }
    }

/**
 * Where the found songs become a list: here, on youtube music when someone
 * is signed in there, and on the server when there is an account.
 */
@Composable
private fun MakeIt(name: String, found: List<Song>, open: (Page) -> Unit, spotify: String?, songs: List<SpotifyLibrary.Said>) {
    val scope = rememberCoroutineScope()
    // the place being made now, and the made ones by place: their id and page
    val making = remember(name, found) { mutableStateOf<String?>(null) }
    val made = remember(name, found) { mutableStateMapOf<String, Pair<String, Page>>() }
    // who is signed in on youtube music, and the server account
    val who by TubeAccount.who.collectAsState()
    val account by Server.account.collectAsState()

    @Composable
    fun Place(key: String, where: String, make: suspend () -> Pair<String, Page>?) {
        Spacer(Modifier.height(10.dp))
        val done = made[key]
        if (done != null) {
            // made: open it, and keep it in step with the spotify list it came from
            Column {
                Row {
                    BasicText("made $where", Modifier.padding(top = 8.dp, end = 26.dp), pixel(14.sp))
                    Word("open it", pixel(14.sp), touch = 8.dp) { open(done.second) }
                }
                // the place key and the made list's id are what InStepLine looks its link up by
                spotify?.let { InStepLine(key, done.first, name) }
            }
        } else if (making.value == key) {
            BasicText("making it $where", Modifier.padding(top = 8.dp), pixel(14.sp, Ink.dim))
        } else Word("make it $where", pixel(14.sp, Ink.mid), touch = 8.dp) {
            // only one place is made at a time; a tap while another is being made is ignored
            if (making.value != null) return@Word
            making.value = key
            // the make step runs in placeMake, which is handed the made map and the making state
            // along with the Spotify id and songs
            scope.launch { placeMake(made, key, spotify, name, songs, making, make) }
        }
    }

    // a list made here has its id returned together with its list page
    Place("here", "here") { HereLists.make(name, found).let { it.id to Page.List(it.id, it.name) } }

    if (who != null) Place("youtube", "on youtube music") {
        // only after makePlaylist succeeds; the first entry of the YouTube playlists is then taken
        // as the one just made
        if (TubeAccount.makePlaylist(name, found)) TubeAccount.playlists.value.firstOrNull()
            ?.let { TubeAccount.listId(it) to Page.Tube(it) } else null
    }

    if (account != null) Place("server", "on your server") {
        // the ids of this name before, so the new one is the one not among them
        val before = Server.playlists.value.filter { it.name == name }.map { it.id }.toSet()
        if (Server.makePlaylist(name, found))
            Server.playlists.value.firstOrNull { it.name == name && it.id !in before }
                ?.let { it.id to Page.List(it.id, it.name) }
        else null
    }
}

// makes the list in one place and notes it as made; one from a spotify list is kept in step with it
private suspend fun placeMake(made: MutableMap<String, Pair<String, Page>>, key: String, spotify: String?, name: String,
                              songs: List<SpotifyLibrary.Said>, making: MutableState<String?>,
                              make: suspend () -> Pair<String, Page>?) {
    val got = make()
    making.value = null
    if (got != null) {
        made[key] = got
        spotify?.let { InStep.link(it, name, key, got.first, songs) }
    }
}
