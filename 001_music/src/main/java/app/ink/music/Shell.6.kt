/*
 * Builds the resizable now-playing column. A drag edge on its left writes Tuck.width, and the
 * column reads Player, Casting and Tuck state flows, so it recomposes as they change. With nothing
 * playing it shows an empty notice, or hands the trouble value to NoSound. Otherwise it stacks the
 * scrubber, cover and song details, transport and volume controls, and a lower pane. The pane's
 * tab state is held in NowColumn and written by QueueLists. An overlay drawn by AnimatedContent
 * unfolds over the lower pane only when the pathDown flag is on and heard data for the current
 * song exists.
 */
package app.ink.music

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.foundation.gestures.detectHorizontalDragGestures

import java.awt.Cursor

/** Picks what the lower part of the column shows: the queue, or where it plays. */
@Composable
private fun QueueLists(shows: MutableState<String>) {
    // The tab labels double as the state values, so a label and the value its click sets must
    // match exactly. NowColumn shows the queue only for "up next" and the play-on list for any
    // other value. The active label draws in Ink.ink, the other in Ink.mid.
    val show = shows.value
    // Both words take weight 1f, so each tab gets half the row whatever the length of its text.
    Row(horizontalArrangement = Arrangement.Start) {
        Word("up next", style = pixel(12.sp, if (show == "up next") Ink.ink else Ink.mid), modifier = Modifier.weight(1f)) { shows.value = "up next" }
        Word("play on", style = pixel(12.sp, if (show == "play on") Ink.ink else Ink.mid), modifier = Modifier.weight(1f)) { shows.value = "play on" }
    }
}

/** Where the current song was heard through, unfolded under the scrubber. */
@Composable
private fun AnimatedContent(hh: Heard?, pathDown: MutableState<Boolean>) {
    // pathDown is the same flag NowColumn uses to show this overlay, so CHOOSE here hides it again
    // when clicked while open.
    Column(Modifier.fillMaxWidth()) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
            // The header drops to Ink.dim when no heard data is passed in.
            BasicText(
                "HEARD THROUGH", maxLines = 1, modifier = Modifier.weight(1f),
                style = pixel(9.sp, if (hh != null) Ink.mid else Ink.dim)
            )
            BasicText(
                "CHOOSE", style = pixel(9.sp, Ink.mid),
                modifier = Modifier.clickable { pathDown.value = !pathDown.value }
            )
        }
        Spacer(Modifier.height(8.dp))
        // This copy passes withRemember = false, while the lower "play on" tab passes true.
        PlayOnList(withRemember = false)
        Spacer(Modifier.height(8.dp))
        Box(Modifier.fillMaxWidth().height(1.dp).background(Ink.line))
    }
}

@Composable
fun NowColumn(onTuck: () -> Unit, open: (Page) -> Unit) {
    // now and trouble are read as state values, so any new value from Player recomposes the whole
    // column.
    val now = Player.now.collectAsState().value
    val trouble = Player.trouble.collectAsState().value
    // Remembered above the null check, so the chosen tab survives a switch between nothing playing
    // and a song.
    val shows = remember { mutableStateOf("up next") }
    // The column width reads the same state the drag handler writes, so dragging resizes the
    // column live.
    val tuckCap: Dp = Tuck.width.collectAsState().value
    val border = Modifier.fillMaxHeight()
    Row(border, horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
        val hot = remember { MutableInteractionSource() }
        val onTheEdge by hot.collectIsHoveredAsState()
        val dragging = remember { mutableStateOf(false) }
        val density = LocalDensity.current
        // Dragging the edge to the left widens the column, within NOW_LEAST..NOW_MOST.
        val drag = remember(density) {
            PointerInputEventHandler {
                // A drag's pixel delta is turned into dp and subtracted, so moving left widens the
                // column. Example: at density 2, a drag of -20 px is -10 dp and turns 300 dp into
                // 310 dp, then the result is clamped. The width is handed to Tuck.keepWidth only
                // when a drag ends, not when it is cancelled.
                detectHorizontalDragGestures(
                    onDragStart = { dragging.value = true },
                    onDragEnd = { dragging.value = false; Tuck.keepWidth() },
                    onDragCancel = { dragging.value = false },
                    onHorizontalDrag = { at, by ->
                        at.consume()
                        Tuck.width.value = (Tuck.width.value - with(density) { by.toDp() }).coerceIn(NOW_LEAST, NOW_MOST)
                    }
                )
            }
        }
        // This 12 dp strip left of the column is the drag target. It tracks hover in hot, shows
        // the east-west resize cursor and receives the horizontal drags.
        Box(
            Modifier.width(12.dp).fillMaxHeight().hoverable(hot)
                .pointerHoverIcon(PointerIcon(Cursor(Cursor.E_RESIZE_CURSOR)))
                .pointerInput(Unit, drag), contentAlignment = Alignment.Center
        ) {
            // The 1 dp guide shows only while hovered or dragging, in Ink.mid during a drag and
            // Ink.line otherwise. It is inset by TOP + 40 dp at top and bottom.
            if (onTheEdge || dragging.value) Box(
                Modifier.width(1.dp).fillMaxHeight().padding(vertical = TOP + 40.dp)
                    .background(if (dragging.value) Ink.mid else Ink.line)
            )
        }
        Column(
            Modifier.width(tuckCap).fillMaxHeight()
                .padding(top = TOP + 4.dp, end = SIDE, bottom = 16.dp),
            verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start
        ) {
            Box(Modifier.fillMaxWidth().height(36.dp), contentAlignment = Alignment.TopStart) {
                // The tuck button sits at the top end, pushed 8 dp past the column's end padding,
                // and only calls onTuck.
                Pixel(
                    TUCK, label = "down into the bar", color = Ink.mid,
                    modifier = Modifier.align(Alignment.CenterEnd).offset(x = 8.dp),
                    onClick = onTuck
                )
            }
            val n = now
            // With nothing playing, a non-null trouble value takes the place of the hint text
            // under the headline.
            if (null == n) {
                BasicText("NOTHING PLAYING", style = headline(22.sp, Ink.dim))
                Spacer(Modifier.height(6.dp))
                val ruined = trouble
                if (null != ruined) NoSound(ruined) else BasicText(
                    "a record, a song or a station: what you play shows here",
                    style = pixel(12.sp, Ink.mid)
                )
            }
            else {
                // Title and scrubber colour come from the current cover's accent at size 720,
                // falling back to Ink.ink when there is none.
                val caption = rememberCover(n.song, 720)?.accent ?: Ink.ink
                Player.position.collectAsState()
                val heard = Player.heard.collectAsState()
                val on = Casting.on.collectAsState()
                val heardSong = heard.value
                // What was heard only counts for this song, and not while casting.
                val hh = if (heardSong != null && heardSong.id == n.song.id && on.value == null) heardSong else null
                // Remembered inside this branch, so the flag resets to false whenever nothing is
                // playing and the branch leaves composition.
                val pathDown = remember { mutableStateOf(false) }
                // The scrubber's slot gets PathDown with the same hh and flag that the overlay
                // below uses.
                Scrubber(n, caption) { PathDown(hh, pathDown) }
                // This Box holds both the details column and the overlay. The overlay, composed
                // later, draws over the top of the column instead of pushing it down.
                Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.TopStart) {
                    Column(Modifier.fillMaxSize()) {
                        // Holds the right-click position. A non-null value opens SongMenu anchored
                        // there, and the menu's withRemember callback sets it back to null to
                        // close it.
                        val menuAt = remember { mutableStateOf<Offset?>(null) }
                        Row(
                            Modifier.rightClick { menuAt.value = it },
                            verticalAlignment = Alignment.Top
                        ) {
                            val menuOpen = menuAt.value
                            if (null != menuOpen) SongMenu(
                                song = n.song, open = open, onSid = null, at = menuOpen, anchored = true,
                                withRemember = { menuAt.value = null }
                            )
                            Opens(Modifier.size(112.dp), enabled = true, onClick = { open(Page.Playing) }) { opensContent(n) }
                            Spacer(Modifier.width(14.dp))
                            Column(Modifier.weight(1f).padding(top = 2.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                                val parts = said(n)
                                val title = parts.first
                                val artist = parts.second
                                val aired = rememberAired(n)
                                val airedSong = rememberAiredSong(n)
                                Row(verticalAlignment = Alignment.Top) {
                                    // A title click with on-air data looks up that title and
                                    // artist through OnAirSong; otherwise GoToPlaying.go gets the
                                    // current song.
                                    WholeWords(
                                        title.uppercase(), style = headline(19.sp), lines = 3, modifier = Modifier.weight(1f)
                                            .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null, onClick = felt {
                                                if (null != aired) OnAirSong.find(aired.title, aired.artist!!) else GoToPlaying.go(n.song)
                                            })
                                    )
                                    // The heart acts on the on-air song when there is one, else on
                                    // the playing song.
                                    Heart(airedSong ?: n.song, size = 2.dp, modifier = Modifier.offset(x = 8.dp, y = (-6).dp))
                                }
                                Spacer(Modifier.height(4.dp))
                                // The first matching case wins. An episode opens its Pods page
                                // only if one is found, and on-air data opens its first artist. A
                                // station does nothing. Otherwise albumArtist is used, or the
                                // first artist if it is blank. Example: blank albumArtist with
                                // artist "A, B" opens Page.Artist("A").
                                Word(
                                    artist.lowercase(), style = pixel(13.sp), onClick = {
                                        if (n.song.episode) Pods.page(n.song)?.let(open)
                                        else if (null != aired) open(Page.Artist(aired.artist!!.substringBefore(", ")))
                                        else if (n.song.station) {}
                                        else open(Page.Artist(n.song.albumArtist.ifBlank { n.song.artist.substringBefore(", ") }))
                                    }
                                )
                                // Only on-air songs get this link, and the album link below
                                // appears only when the album text is non-empty.
                                if (null != airedSong) Word(
                                    "add to a list", style = pixel(12.sp, Ink.mid), pad = 6.dp
                                ) { open(Page.AddTo(airedSong)) }
                                if (n.song.album.isNotEmpty()) Word(
                                    n.song.album.lowercase(), style = pixel(12.sp, Ink.mid)
                                ) { open(Page.Record(n.song.albumId, n.song)) }
                                // Shows while Casting.on holds a speaker, which is also when hh is
                                // forced to null.
                                val speaker = on.value
                                if (null != speaker) BasicText("on ${speaker.name.lowercase()}", style = pixel(12.sp, Ink.mid))
                            }
                        }
                        Spacer(Modifier.height(10.dp))
                        Controls(n, Modifier.fillMaxWidth())
                        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                            Volume(Modifier.weight(1f).offset(x = (-8).dp), 200.dp, true)
                            TransitionWord(Modifier.padding(horizontal = 10.dp), 13.sp)
                            Row(Modifier.offset(x = 8.dp)) {
                                val small = SHRINK
                                Pixel(small, label = "mini player", color = Ink.mid, onClick = { Mini.open() })
                                val full = FULL
                                // Full screen sets the window to full before opening the Playing
                                // page.
                                Pixel(full, label = "full screen", color = Ink.mid, onClick = { Win.full(true); open(Page.Playing) })
                            }
                        }
                        Spacer(Modifier.height(8.dp)); Box(Modifier.fillMaxWidth().height(1.dp).background(Ink.line)); Spacer(Modifier.height(10.dp))
                        // QueueLists writes shows, and that value picks the pane below.
                        BoxWithConstraints(Modifier.fillMaxWidth()) { QueueLists(shows) }
                        Spacer(Modifier.height(8.dp))
                        // Takes the height left after the details, controls and tabs, so the lists
                        // fill to the column's bottom.
                        Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.TopStart) {
                            if (shows.value == "up next") {
                                // This list state lives in the branch, so switching to "play on"
                                // and back gives a fresh state that the effect scrolls again.
                                val queue = rememberLazyListState()
                                // Keeps the song before the current one in view.
                                LaunchedEffect(n.index) { if (n.index > 1) queue.animateScrollToItem(n.index - 1) }
                                Column {
                                    // RadioWord sits above the list and is not one of its item
                                    // indices.
                                    RadioWord()
                                    QueueList(open, queue, PaddingValues(bottom = 16.dp), Modifier.fillMaxSize())
                                }
                            } else {
                                // The play-on list is not lazy, so it gets its own scroll state
                                // here.
                                Column(Modifier.verticalScroll(rememberScrollState())) {
                                    PlayOnList(withRemember = true)
                                }
                            }
                        }
                    }
                    // Opening takes a 520 ms expand from the top with a 260 ms fade, and closing a
                    // faster 260 ms shrink with a 140 ms fade. Because hh is part of the
                    // condition, a song change or the start of casting hides the overlay while
                    // pathDown stays true.
                    AnimatedVisibility(
                        visible = pathDown.value && hh != null, enter = expandVertically(tween(520, easing = Motion.expo), Alignment.Top) + fadeIn(tween(260, easing = Motion.expo)),
                        exit = shrinkVertically(tween(260, easing = Motion.expo), Alignment.Top) + fadeOut(tween(140, easing = Motion.expo))
                    ) { AnimatedContent(hh, pathDown) }
                }
            }
        }
    }
}
