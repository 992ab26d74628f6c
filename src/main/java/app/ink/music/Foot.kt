/*
 * What's playing along the foot of the window, when the now column is tucked down into it (or the
 * window is too narrow for it): cover, title, seek line, controls and volume in a bar whose height
 * is dragged from its top edge and kept in Bar. SeekLine and Scrubber are the seek lines the
 * player's views share: a tap or a drag along the line seeks.
 */
package app.ink.music

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.awt.Cursor

/** The bar along the foot; [beside] offers to put the now column back beside the page. */
@Composable
fun FootBar(beside: Boolean) {
    val n = Player.now.collectAsState().value
    val side by Bar.side.collectAsState()
    val density = LocalDensity.current
    Column(Modifier.fillMaxWidth().height(side).background(Ink.black)) {
        // the top edge is the handle: dragging it up makes the bar taller
        Box(
            Modifier.fillMaxWidth().height(6.dp)
                .pointerHoverIcon(PointerIcon(Cursor(Cursor.N_RESIZE_CURSOR)))
                .pointerInput(density) {
                    detectVerticalDragGestures(onDragEnd = { Bar.keep() }) { ch, d ->
                        ch.consume()
                        Bar.side.value = (Bar.side.value - with(density) { d.toDp() }).coerceIn(Bar.LEAST, Bar.MOST)
                    }
                },
            contentAlignment = Alignment.TopStart,
        ) { Box(Modifier.fillMaxWidth().height(1.dp).background(Ink.line)) }
        Row(
            Modifier.weight(1f).fillMaxWidth().padding(start = SIDE, end = SIDE, top = 6.dp, bottom = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(18.dp), verticalAlignment = Alignment.CenterVertically,
        ) {
            if (n == null) {
                BasicText("NOTHING PLAYING", Modifier.weight(1f), style = headline(18.sp, Ink.dim))
            } else {
                val accent = rememberCover(n.song, 320)?.accent ?: Ink.ink
                Opens(Modifier.fillMaxHeight().aspectRatio(1f), { Nav.player() }) {
                    CoverOf(n.song, n.song.album.ifEmpty { n.song.title }, Modifier.fillMaxSize(), 320)
                }
                val (title, artist) = said(n)
                Column(Modifier.weight(1f)) {
                    BasicText(title.uppercase(), style = headline(18.sp), maxLines = 1, overflow = TextOverflow.Ellipsis)
                    BasicText(artist.lowercase(), style = pixel(12.sp, Ink.mid), maxLines = 1, overflow = TextOverflow.Ellipsis)
                    Spacer(Modifier.height(6.dp))
                    SeekLine(n, accent)
                }
                Controls(n, Modifier.width(220.dp))
                Volume(Modifier, 90.dp, true)
            }
            if (beside) Pixel(UNTUCK, "beside the page", Ink.mid) { Tuck.set(false) }
            Pixel(FULL, "full screen", Ink.mid) { Nav.player(true) }
        }
    }
}

/** Where the song is: a line to tap or drag along, with the times under it when [times]. */
@Composable
fun SeekLine(n: Player.Now, accent: Color, modifier: Modifier = Modifier, times: Boolean = true) {
    val at by Player.position.collectAsState()
    // while dragging, the line follows the pointer and the song seeks once it is let go
    var held by remember { mutableStateOf<Float?>(null) }
    val length = n.duration
    val part = held ?: if (length > 0) (at.toFloat() / length).coerceIn(0f, 1f) else 0f
    Column(modifier.fillMaxWidth()) {
        Box(
            Modifier.fillMaxWidth().height(14.dp)
                .pointerInput(length) {
                    if (length <= 0) return@pointerInput
                    detectTapGestures { o -> Player.seek((o.x / size.width * length).toLong()) }
                }
                .pointerInput(length) {
                    if (length <= 0) return@pointerInput
                    detectHorizontalDragGestures(
                        onDragStart = { o -> held = (o.x / size.width).coerceIn(0f, 1f) },
                        onDragEnd = { held?.let { Player.seek((it * length).toLong()) }; held = null },
                        onDragCancel = { held = null },
                    ) { ch, d -> ch.consume(); held = ((held ?: 0f) + d / size.width).coerceIn(0f, 1f) }
                },
            contentAlignment = Alignment.CenterStart,
        ) {
            Box(Modifier.fillMaxWidth().height(1.dp).background(Ink.line))
            Box(Modifier.fillMaxWidth(part).height(2.dp).background(accent))
        }
        if (times) SeekTimes(n, ((held?.let { it * length })?.toLong() ?: at))
    }
}

/** "1:02 · 3:45", or "live" for a station. */
@Composable
private fun SeekTimes(n: Player.Now, at: Long, modifier: Modifier = Modifier) = BasicText(
    if (n.duration > 0) "${clock(at)}  ·  ${clock(n.duration)}" else "live",
    modifier, style = pixel(11.sp, Ink.mid),
)

/** The now column's seek line: the times under it share their row with [slot]. */
@Composable
fun Scrubber(n: Player.Now, accent: Color, slot: @Composable () -> Unit) {
    val at by Player.position.collectAsState()
    Column(Modifier.fillMaxWidth().padding(bottom = 12.dp)) {
        SeekLine(n, accent, times = false)
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            SeekTimes(n, at, Modifier.weight(1f))
            slot()
        }
    }
}

/** The title and artist the player shows: what a station says it airs, else the song's own. */
@Composable
fun said(n: Player.Now): Pair<String, String> {
    val a = rememberAired(n)
    return if (a != null) a.title to a.artist.orEmpty() else n.song.title to n.song.artist
}
