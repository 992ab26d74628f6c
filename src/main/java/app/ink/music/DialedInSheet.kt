/*
 * The Dialed In card on the listen page: the whole history is read off the main thread and
 * DialedIn.pick turns it into up to nine tiles for this hour and kind of day, pins from
 * DialedPins held in their slots and hidden keys left out. A tile plays its song or opens its
 * record, artist or list; the words under it pin, unpin or hide it. While the card is shown,
 * DialedPins.play plays a slot's song by its number.
 */
package app.ink.music

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Nine tiles of what you play at this hour; nothing until there is history to pick from. */
@Composable
fun DialedInSheet(open: (Page) -> Unit) {
    // Read again whenever a new listen is counted.
    val counted by Listened.now.collectAsState()
    val all by produceState(emptyList<History.Heard>(), counted) {
        value = withContext(Dispatchers.IO) { readAllHeard() }
    }
    val pins by DialedPins.pins.collectAsState()
    val hidden by DialedPins.hidden.collectAsState()
    val now = remember(all) { System.currentTimeMillis() }
    val minute = Listening.minuteOfWeek(now)
    // The latest listen of each song names its tile and stands in when the library lacks it.
    val last = remember(all) { all.associateBy { it.id } }
    val slots = remember(all, pins, hidden) {
        DialedIn.pick(all.map { DialedIn.Listen(it.at, it.id, it.artist, it.record, Listening.minuteOfWeek(it.at)) },
            minute, now, pins, hidden)
    }
    DisposableEffect(slots) {
        DialedPins.play = { n ->
            slots.firstOrNull { it.n == n }?.let { dialedSong(it.song, last) }
                ?.let { Player.play(listOf(it)); true } ?: false
        }
        DialedPinsDisposer()
    }
    if (slots.isEmpty()) return
    Column {
        Section("DIALED IN", DialedIn.said(minute))
        Shelf(slots.size, 150.dp) { each ->
            items(slots, key = { it.n }) { s -> DialedTile(s, dialedSong(s.song, last), each, open) }
        }
    }
}

/** The library's song, or one made from its last listen. */
private fun dialedSong(id: String, last: Map<String, History.Heard>): Song? = Library.song(id)
    ?: last[id]?.let { Song(it.id, "", it.title, it.artist, it.album, it.record, it.artist, 0, 1, 0, 0) }

// One slot: its cover, what it is, and the words to pin or hide it.
@Composable
private fun DialedTile(s: DialedIn.Slot, song: Song?, each: Dp, open: (Page) -> Unit) {
    val title = when (s.kind) {
        DialedIn.Kind.SONG -> song?.title.orEmpty()
        DialedIn.Kind.RECORD -> song?.album.orEmpty()
        DialedIn.Kind.ARTIST, DialedIn.Kind.LIST -> s.artist
    }
    Column(Modifier.width(each)) {
        Column(Modifier.clickable(remember { MutableInteractionSource() }, null, onClick = felt {
            when (s.kind) {
                DialedIn.Kind.SONG -> song?.let { Player.play(listOf(it)) }
                DialedIn.Kind.RECORD -> open(Page.Record(s.record, song))
                DialedIn.Kind.ARTIST -> open(Page.Artist(s.artist))
                // A list's tile keeps the list's id as its record and its name as its artist.
                DialedIn.Kind.LIST -> open(Page.List(s.record, s.artist))
            }
        })) {
            CoverOf(song, title, Modifier.width(each).aspectRatio(1f), 320)
            Spacer(Modifier.height(8.dp))
            UnderCover(title, "${s.n} ${s.kind.word}" + if (s.kind == DialedIn.Kind.LIST) "" else ", ${s.artist}")
        }
        Row {
            if (s.pinned) Word("unpin", pixel(12.sp, Ink.ink), Modifier.padding(end = 14.dp), 6.dp) { DialedPins.unpin(s.n) }
            else Word("pin", pixel(12.sp, Ink.mid), Modifier.padding(end = 14.dp), 6.dp) { DialedPins.pin(s) }
            Word("hide", pixel(12.sp, Ink.mid), Modifier, 6.dp) { DialedPins.hide(s) }
        }
    }
}
