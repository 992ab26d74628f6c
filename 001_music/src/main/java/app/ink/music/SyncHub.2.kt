/*
 * Decides whether another device's playback should be offered or shown here, and draws it.
 * continueOffer and remoteNow both read SyncHub.theirs and Player.now, and both compare the
 * offer's at against SyncHub.playedAt. continueOffer takes only offers without a peer and honours
 * Continue.dismissed; ContinueHere renders these. remoteNow takes only offers with a peer, and
 * RemoteBar renders them with transport buttons that act on the other device through
 * SyncHub.steer. Both views resume playback locally through Continue.take.
 */
package app.ink.music

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay

@Composable
fun continueOffer(): Continue.Offer? {
    val o by SyncHub.theirs.collectAsState()
    val now by Player.now.collectAsState()
    val dismissed by Continue.dismissed.collectAsState()
    val offer = o ?: return null
    // Offers with a peer are left to remoteNow, and nothing is offered while local playback is
    // running.
    if (offer.peer.isNotEmpty() || now?.playing == true) return null
    // dismissed holds the at of the last offer declined with "not now", so only a strictly newer
    // offer shows again.
    if (offer.at <= dismissed) return null
    // The offer must be newer than the last local play: with playedAt 100, an offer at 100 gives
    // null and one at 101 is returned.
    return if (offer.at > SyncHub.playedAt) offer else null
}

@Composable
fun ContinueHere(o: Continue.Offer) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        val source = remember { MutableInteractionSource() }
        Box(Modifier.size(72.dp).clickable(interactionSource = source, indication = null,
            onClick = felt { Continue.take(o) })) {
            CoverOf(o.song, o.song.album.ifEmpty { o.song.title }, Modifier.fillMaxSize(), size = 200)
        }
        Spacer(Modifier.width(18.dp))
        Column(Modifier.weight(1f)) {
            BasicText("${if (o.playing) "playing now on " else "on "}${o.from}"
                    + (if (o.device.isNotEmpty()) " · on ${o.device.lowercase()}" else ""),
                style = pixel(12.sp, Ink.mid))
            BasicText(o.song.title.uppercase(), maxLines = 1, overflow = TextOverflow.Ellipsis, style = headline(22.sp))
            BasicText(o.song.artist.lowercase(), maxLines = 1, overflow = TextOverflow.Ellipsis, style = pixel(13.sp, Ink.mid))
        }
        Spacer(Modifier.width(18.dp))
        Word("CONTINUE HERE", padding = 8.dp, style = headline(20.sp)) { Continue.take(o) }
        Spacer(Modifier.width(24.dp))
        // Storing o.at makes continueOffer hide this offer and every offer whose at is equal or
        // older.
        Word("not now", padding = 8.dp, style = pixel(13.sp, Ink.mid)) { Continue.dismissed.value = o.at }
    }
}

@Composable
fun remoteNow(): Continue.Offer? {
    val o by SyncHub.theirs.collectAsState()
    val now by Player.now.collectAsState()
    val offer = o ?: return null
    if (now?.playing == true || offer.peer.isEmpty()) return null
    // A live offer shows even if it is older than the last local play; a non-live one must be
    // newer.
    if (!offer.live && offer.at <= SyncHub.playedAt) return null
    // A non-live offer that still claims to be playing is shown as paused, through a copy with
    // playing = false.
    return if (offer.playing && !offer.live) offer.copy(playing = false) else offer
}

@Composable
fun RemoteBar(o: Continue.Offer, onArtist: (String) -> Unit, onOpen: (() -> Unit)? = {}) {
    val cover = app.ink.music.rememberCover(o.song, 300)
    // Keyed on o, the loop restarts when a new offer arrives and re-reads positionNow every 500 ms
    // while the bar stays composed.
    val pos by androidx.compose.runtime.produceState(o.positionNow(), o) {
        while (true) { value = o.positionNow(); delay(500) }
    }
    val len = o.length

    Column(Modifier.fillMaxWidth().background(Ink.black)
        .padding(start = SIDE, end = SIDE, bottom = 14.dp)) {
        Box(Modifier.fillMaxWidth().padding(bottom = 8.dp).height(1.dp).background(Ink.line)) {
            // The fill is pos/len of the width, so pos 30000 with len 120000 fills a quarter.
            // coerceIn keeps overshoot at full width, and stations or zero length draw no fill.
            if (len > 0 && !o.song.station) Box(Modifier.fillMaxWidth((pos.toFloat() / len).coerceIn(0f, 1f)).height(1.dp)
                .background(cover?.accent ?: Ink.ink))
        }
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Opens(Modifier.size(72.dp), onOpen) { CoverOf(o.song, o.song.album.ifEmpty { o.song.title }, Modifier.fillMaxSize()) }
            Spacer(Modifier.width(16.dp))
            Column(Modifier.weight(1f)) {
                Word(o.song.title.uppercase(), style = headline(20.sp), onClick = onOpen)
                Spacer(Modifier.height(4.dp))
                Word(o.song.artist.lowercase(), style = pixel(12.sp, Ink.mid)) {
                    // Tapping the artist on a station does nothing. Otherwise it passes
                    // albumArtist, or when that is blank the first name before ", ", so "A, B"
                    // gives "A".
                    if (!o.song.station) onArtist(o.song.albumArtist.ifBlank { o.song.artist.substringBefore(", ") })
                }
                BasicText((if (o.playing) "playing on " else "paused on ") + o.from
                    + (if (o.device.isNotEmpty()) " · on ${o.device.lowercase()}" else ""),
                    style = pixel(12.sp, Ink.ink), maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
            Row(horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.CenterVertically) {
                // These buttons never touch the local player; each sends a command string to the
                // peer, with play or pause picked from the peer's last reported state.
                Pixel(BACK, "back, there", Ink.mid, padding = 3.dp) { SyncHub.steer(o.peer, "previous") }
                Pixel(if (o.playing) PAUSE else PLAY, if (o.playing) "pause, there" else "play, there",
                    Ink.ink, padding = 3.dp) { SyncHub.steer(o.peer, if (o.playing) "pause" else "play") }
                Pixel(NEXT, "next, there", Ink.mid, padding = 3.dp) { SyncHub.steer(o.peer, "next") }
            }
            Spacer(Modifier.width(24.dp))
            // Stations have no length, so "live" replaces the elapsed/total clock.
            BasicText(if (o.song.station) "live" else "${clock(pos)} / ${clock(len)}",
                modifier = Modifier.widthIn(min = 96.dp), style = pixel(12.sp, Ink.mid))
            Word("CONTINUE HERE", style = headline(16.sp), padding = 10.dp,
                modifier = Modifier.padding(start = 12.dp)) { Continue.take(o) }
        }
    }
}
