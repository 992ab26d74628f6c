/*
 * Shows a scrolling page that adds the given songs to a playlist kept on this computer, on the
 * server or on youtube music. The page watches the playlist flows of Server, TubeAccount and
 * HereLists, so new or changed lists show up while it is open. Every playlist row and every
 * new-name field goes through put, which lets only one add run at a time, writes the status line
 * and calls onDone about 900 ms after a success. The single-song overload wraps its song in a list
 * and records it with YourFrequency.listed only once that done callback fires.
 */
package app.ink.music

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Page that adds one or more songs to a playlist: on this computer, on your server, or on youtube music.

// stations and episodes can't go into a playlist
@Composable
fun canAddToList(s: Song?): Boolean = s != null && !s.station && !s.episode

@Composable
fun AddToPage(s: Song, onDone: () -> Unit, onClose: () -> Unit) {
    // put calls onDone only when the add succeeds, so listed is recorded only for a song that was
    // actually added.
    AddToPage(listOf(s), { YourFrequency.listed(s); onDone() }, onClose)
}

@Composable
fun AddToPage(songs: List<Song>, onDone: () -> Unit, onClose: () -> Unit) {
    // songs must not be empty, since first() throws otherwise; s supplies the one-track
    // description and picks the failure wording.
    val s = songs.first()
    val lists by Server.playlists.collectAsState()
    val account by Server.account.collectAsState()
    // keyed on lists, so the filter reruns only when the server's playlists change.
    val mine = remember(lists) { lists.filter { it.mine } }
    val who by TubeAccount.who.collectAsState()
    val tubeLists by TubeAccount.playlists.collectAsState()
    val here by HereLists.all.collectAsState()
    val scope = rememberCoroutineScope()
    // status line: what is being added where, and how it went
    val said = remember { mutableStateOf<String?>(null) }
    val busy = remember { mutableStateOf(false) }
    // the Unit key runs this once, when the page enters composition, and not on each
    // recomposition.
    LaunchedEffect(Unit) { Server.readPlaylists() }
    val list = rememberLazyListState()

    fun put(name: String, add: suspend () -> Boolean) = addToPagePut(scope, busy, said, s, onDone, name, add)

    Column(Modifier.fillMaxSize()) {
        Close(onClose)
        // the key prefixes h, n and y keep keys unique across the three sections, so a here list
        // and a server list with the same id don't clash.
        LazyColumn(Modifier.fillMaxSize().feather(list), state = list,
            contentPadding = PaddingValues(start = SIDE, top = 16.dp, end = SIDE, bottom = 32.dp)) {

        item {
            Column(Modifier.widthIn(max = 640.dp)) {
                BasicText("ADD TO A PLAYLIST", style = headline(56.sp), maxLines = 2)
                Spacer(Modifier.height(8.dp))
                // a track says what it is; a selection says how many
                val about = if (songs.size == 1) "${s.title}  ·  ${s.artist}".lowercase() else "${songs.size} songs"
                BasicText(about, style = pixel(12.sp, Ink.mid), overflow = TextOverflow.Ellipsis, maxLines = 1)
                // the line stays empty until the first put.
                BasicText(said.value ?: "", style = pixel(12.sp, Ink.ink),
                    modifier = Modifier.padding(top = 10.dp))

                Spacer(Modifier.height(10.dp))
                Label("here, on this computer")
                // a new name is added by name, made first when no list has it; a row below adds to
                // that very list.
                NewList { name -> put(name) { addSongsToHere(name, songs) } }
            }
        }

        // the lists kept on this computer
        items(here, key = { "h" + it.id }) { mineHere ->
            ListChoice(mineHere.name, "") { put(mineHere.name) { addToHereList(mineHere, songs) } }
        }

        item {
            Column(Modifier.widthIn(max = 640.dp)) {
                // the server heading and, below, its rows both appear only while an account is
                // signed in.
                if (account != null) {
                    Spacer(Modifier.height(18.dp))
                    Label("on your server")
                    NewList { name -> put(name) { addSongsToServer(name, songs) } }
                    // the hint shows only when signed in and no server list is marked mine.
                    if (mine.isEmpty()) BasicText("no playlists of yours there yet: name one above, enter makes it",
                        style = pixel(12.sp, Ink.mid))
                }
            }
        }
        // only the server lists that are yours to put songs into
        if (account != null) items(mine, key = { "n" + it.id }) { playlist ->
            ListChoice(playlist.name, "") { put(playlist.name) { addSongsToServerPlaylist(playlist, songs) } }
        }

        // the youtube heading and its rows are both shown only while who is set.
        if (who != null) item {
            Column(Modifier.widthIn(max = 640.dp)) {
                Spacer(Modifier.height(18.dp))
                Label("on youtube music")
                NewList { name -> put(name) { addSongsToYoutube(name, songs) } }
            }
        }
        // youtube music lists, keyed by their url
        if (who != null) items(tubeLists, key = { "y" + it.url }) { album ->
            ListChoice(album.title, "") { put(album.title) { addSongsToTubeAlbum(album, songs) } }
        }
    }
    }
}

// runs one add at a time, reports the outcome and closes the page shortly after a success
internal fun addToPagePut(scope: CoroutineScope, busy: MutableState<Boolean>, said: MutableState<String?>, s: Song,
                          onDone: () -> Unit, name: String, add: suspend () -> Boolean) {
    // taps made while an add is running are dropped, not queued.
    if (busy.value) return
    busy.value = true
    said.value = "adding to ${name.lowercase()}"
    scope.launch {
        val ok = add()
        busy.value = false
        // the failure wording looks only at the first song: two songs whose first is neither
        // server nor tube give "it isn't there to add".
        said.value = if (ok) "added to ${name.lowercase()}"
            else "that didn't take: ${if (s.server || s.tube) "try again" else "it isn't there to add"}"
        // the pause keeps "added to …" readable before the page goes; the scope is cancelled
        // if the page leaves composition first.
        if (ok) { delay(900); onDone() }
    }
}

// an existing playlist as a row, with an optional line under its name
@Composable
internal fun ListChoice(name: String, said: String, onClick: () -> Unit) {
    // one source feeds both hoverable and clickable, so hovering brightens the name; the null
    // indication means no ripple.
    val src = remember { MutableInteractionSource() }
    val over by src.collectIsHoveredAsState()
    Column(Modifier.widthIn(max = 640.dp).fillMaxWidth().hoverable(src)
        .clickable(src, null, onClick = felt(onClick = onClick)).padding(vertical = 9.dp)) {
        BasicText(name.uppercase(), style = headline(22.sp, if (over) Ink.ink else Ink.mid),
            overflow = TextOverflow.Ellipsis, maxLines = 2)
        // with an empty said no second line is drawn, and every row on this page passes "".
        if (said.isNotEmpty()) BasicText(said, style = pixel(12.sp, Ink.mid),
            overflow = TextOverflow.Ellipsis, maxLines = 1)
    }
}

// a line to name a new list; enter or "make" creates it
@Composable
fun NewList(onMake: (String) -> Unit) {
    var name by remember { mutableStateOf("") }
    // "  jazz " calls onMake("jazz") and clears the field; a blank name does nothing, because
    // takeIf yields null and neither onMake nor the clearing runs.
    fun make() = name.trim().takeIf { it.isNotEmpty() }?.let(onMake)?.also { name = "" }
    Column(Modifier.fillMaxWidth().padding(bottom = 10.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            BasicText("new > ", style = pixel(14.sp, Ink.mid))
            Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                // the placeholder sits under the field in the same box and goes away after the
                // first character.
                if (name.isEmpty()) BasicText("a name for it", style = pixel(14.sp, Ink.dim))
                BasicTextField(value = name, onValueChange = { name = it },
                    modifier = Modifier.fillMaxWidth().typing().onPreviewKeyEvent {
                        // Enter on key-down is consumed so the single-line field never sees it and
                        // one press makes once; every other key passes through.
                        if (it.type == KeyEventType.KeyDown && it.key == Key.Enter) { make(); true } else false
                    },
                    textStyle = pixel(14.sp), singleLine = true, cursorBrush = SolidColor(Ink.ink))
            }
            // hidden for whitespace-only names as well, matching make, which ignores them.
            if (name.isNotBlank()) Word("make", pixel(14.sp), touch = 8.dp) { make() }
        }
        Spacer(Modifier.height(8.dp))
        // a 1 dp rule under the field.
        Box(Modifier.fillMaxWidth().height(1.dp).background(Ink.line))
    }
}
