/*
 * Chooses a layout frame from the available width and keeps the shell's fixed place names, widths
 * and fold patterns.
 */
package app.ink.music

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.sp
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.produceState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.getValue
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import java.awt.Cursor
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.ui.graphics.GraphicsLayerScope

/**
 * Checks run widest first, so 1300 dp gives WIDE, 1000 dp gives MIDDLE and 959 dp gives NARROW.
 */
fun frameOf(width: Dp): Frame = when {
    width >= 1300.dp -> Frame.WIDE
    width >= 960.dp -> Frame.MIDDLE
    else -> Frame.NARROW
}

/** ── where we can be ─────────────────────────────────────────────── */
val PLACES = listOf("listen", "ink", "albums", "artists", "songs", "radio", "podcasts", "lists")

val RAIL = 210.dp
val FOLDED = 112.dp

// ── the fold ───────────────────────────────────────────────────────
val FOLD_LEFT = listOf("..#", ".#.", "#..", ".#.", "..#")
/**
 * Each row is FOLD_LEFT's row reversed.
 */
val FOLD_RIGHT = listOf("#..", ".#.", "..#", ".#.", "#..")

val NOW = 360.dp
val READ = 640.dp
val NOW_LEAST = 300.dp
val NOW_MOST = 620.dp

/*
 * Builds the left navigation rail: a column of place names, a find mark, links to the year page
 * and settings, pairing status, an optional new-version offer and a credit row. Each item gets
 * rising, so it fades and grows into view. Taps go to the caller's callbacks or straight to Nav,
 * RailFold and browse.
 */
@Composable
fun Rail(place: String, onPlace: (String) -> Unit, onFind: () -> Unit, onSettings: () -> Unit) = BoxWithConstraints {
    // At least the rail's height, so pairing and the credit sit at the bottom; more scrolls.
    Column(
        Modifier
            .width(RAIL)
            .verticalScroll(rememberScrollState())
            .heightIn(min = maxHeight)
            .padding(start = SIDE, top = TOP + 40.dp, bottom = 20.dp),
    ) {
        // The current place is drawn in Ink.ink and the others in Ink.dim; a tap passes the
        // lowercase name to onPlace, not the uppercased label.
        Places.shown().forEachIndexed { i, p ->
            // The first place carries the mark that folds the names away.
            if (i == 0) Row(Modifier.rising(0), verticalAlignment = Alignment.CenterVertically) {
                Word(p.uppercase(), headline(22.sp, if (p == place) Ink.ink else Ink.dim), Modifier.padding(vertical = 2.dp), 6.dp) { onPlace(p) }
                // The weighted spacer pushes the fold mark to the row's right edge.
                Spacer(Modifier.weight(1f))
                Pixel(FOLD_LEFT, "fold the places away", Ink.dim,
                    Modifier.padding(end = 18.dp), 2.dp) { RailFold.set(true) }
            } else Word(
                p.uppercase(), headline(22.sp, if (p == place) Ink.ink else Ink.dim),
                Modifier.rising(i).padding(vertical = 2.dp), 6.dp,
            ) { onPlace(p) }
        }
        Spacer(Modifier.height(28.dp))
        Pixel(SEARCH, "find", Ink.mid, Modifier.rising(PLACES.size).offset(x = (-8).dp), 3.dp, onFind)
        Word("your year", pixel(13.sp, Ink.mid), Modifier.rising(PLACES.size + 1), 6.dp) { Nav.open(Page.Year) }
        Word("settings", pixel(13.sp, Ink.mid), Modifier.rising(PLACES.size + 2), 6.dp, onSettings)
        // Room below the words as above the find mark, however short the rail.
        Spacer(Modifier.height(28.dp))
        // This weighted spacer pushes pairing, the offer and the credit to the bottom of the rail.
        Spacer(Modifier.weight(1f))
        RailPairing()
        // An offered new version shows above the credit.
        Updates.offer.collectAsState(null).value?.let { offer ->
            Column(Modifier.padding(end = 18.dp, bottom = 18.dp)) {
                BasicText("new ink music", style = pixel(12.sp, Ink.mid))
                // Tapping the version goes to the listen place through Nav, not through onPlace.
                Word(offer.version, headline(22.sp), Modifier, 6.dp) { Nav.go("listen") }
            }
        }
        Row(Modifier.rising(PLACES.size + 3), verticalAlignment = Alignment.CenterVertically) {
            BasicText("made by ", style = pixel(12.sp, Ink.dim))
            Word("ink", pixel(12.sp, Ink.mid)) { browse("https://play.google.com/store/apps/details?id=app.ink.launcher") }
            Spacer(Modifier.width(6.dp))
            InkHeart(Ink.dim)
        }
    }
}

/*
 * Fades and grows content into view once, driving alpha and scale from one remembered animation
 * value.
 */
/** Animates from 0 to 1 once on first composition and applies it through a graphics layer. */
@Composable
private fun Modifier.rising(@Suppress("UNUSED_PARAMETER") order: Int): Modifier {
  val shown = remember { Animatable(0f) }
  // Keyed on Unit, so the animation runs once per entry into composition.
  LaunchedEffect(Unit) { shown.animateTo(1f, tween(260, easing = Motion.expo)) }
  return graphicsLayer {
    // Scale tracks progress linearly: at k = 0.5 it is 0.95, reaching 1.0 at k = 1.
    val k = shown.value; alpha = k; scaleX = 0.90f + 0.10f * k; scaleY = 0.90f + 0.10f * k
  }
}

/*
 * Builds the rail's pairing panel from shared flows: SyncHub peers and RailPair's hidden flag
 * decide whether it shows, and TubeAccount's code and link pick between the offer and the QR view.
 */
// Pairing panel in the navigation rail: hidden once a peer is known or it was put away,
// otherwise it offers pairing, then shows the link as a QR code with the pairing code.
@Composable
private fun RailPairing() {
    val peers by SyncHub.peers.collectAsState()
    val hidden by RailPair.hidden.collectAsState()
    // Returning here skips the code and link collection and the LaunchedEffect below.
    if (peers.isNotEmpty() || hidden) return
    val code by TubeAccount.code.collectAsState()
    val link by TubeAccount.link.collectAsState()
    // Runs once each time the panel enters composition, and starts TubeAccount.await() only when
    // RailPair.first() holds and no code exists yet.
    LaunchedEffect(Unit) { if (RailPair.first() && TubeAccount.code.value == null) TubeAccount.await() }
    Column(
        modifier = Modifier.padding(end = 18.dp, bottom = 22.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        if (code == null) {
            Word("PAIR YOUR PHONE", headline(16.sp), Modifier, 6.dp) { TubeAccount.await() }
            Word("not now", pixel(12.sp, Ink.mid), Modifier.padding(top = 6.dp), 6.dp) { RailPair.putAway() }
        } else {
            BasicText("PAIR YOUR PHONE", Modifier.padding(bottom = 10.dp), style = headline(16.sp))
            // The QR code is drawn only once a link arrives, so the code text can appear without
            // it.
            link?.let { QrCode(it, Modifier.size(140.dp)) }
            // A delegated property cannot be smart-cast, so the `code == null` check above does
            // not carry over and `!!` is needed.
            BasicText(code!!, Modifier.padding(top = 8.dp), style = pixel(12.sp, Ink.mid))
            // Unlike "not now", this stops TubeAccount rather than setting RailPair's hidden flag.
            Word("hide", pixel(12.sp, Ink.mid), Modifier.padding(top = 6.dp), 6.dp) { TubeAccount.stop() }
        }
    }
}

/*
 * Draws the folded rail as one top-aligned row with the INK wordmark and a fold control. A tap on
 * the wordmark runs the caller's onInk, while the fold sets RailFold to false itself.
 */
/** The folded rail: the wordmark, and a fold that opens the rail again. */
@Composable fun FoldedRail(onInk: () -> Unit) {
    // The column takes the FOLDED width and starts its content at SIDE, and 40 dp below TOP.
    Column(
        Modifier.width(FOLDED).fillMaxHeight()
            .padding(start = SIDE, top = TOP + 40.dp),
        verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start,
    ) {
        Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            // The wordmark hands its tap to the caller; the fold beside it unfolds the rail.
            Word("INK", headline(22.sp), Modifier.padding(vertical = 2.dp), 6.dp, onClick = onInk)
            Spacer(Modifier.width(10.dp))
            // The fold shows the FOLD_RIGHT words in the dim ink, and the fold does not pass
            // through onInk.
            Pixel(FOLD_RIGHT, "the places beside", Ink.dim, Modifier, 2.dp) { RailFold.set(false) }
        }
    }
}

/*
 * Builds the resizable now-playing column. A drag edge on its left writes Tuck.width, and the
 * column reads Player, Casting and Tuck state flows, so it recomposes as they change. With nothing
 * playing it shows an empty notice, or hands the trouble value to NoSound. Otherwise it stacks the
 * scrubber, cover and song details, transport and volume controls, and a lower pane. The pane's
 * tab state is held in NowColumn and written by QueueLists. An overlay drawn by AnimatedContent
 * unfolds over the lower pane only when the pathDown flag is on and heard data for the current
 * song exists.
 */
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
        // This copy is the small list, while the lower "play on" tab shows the full one.
        PlayOnList(small = true)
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
                    TUCK, "down into the bar", Ink.mid,
                    Modifier.align(Alignment.CenterEnd).offset(x = 8.dp),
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
                            if (null != menuOpen) SongMenu(n.song, open, null, menuOpen, true) { menuAt.value = null }
                            Opens(Modifier.size(112.dp), { open(Page.Playing) }) { nowSongCover(n) }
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
                                        title.uppercase(), style = headline(19.sp), maxLines = 3, modifier = Modifier.weight(1f)
                                            .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null, onClick = felt {
                                                if (null != aired) OnAirSong.find(aired.title, aired.artist!!) else GoToPlaying.go(n.song)
                                            })
                                    )
                                    // The heart acts on the on-air song when there is one, else on
                                    // the playing song.
                                    Heart(airedSong ?: n.song, cell = 2.dp, modifier = Modifier.offset(x = 8.dp, y = (-6).dp))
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
                                    "add to a list", pixel(12.sp, Ink.mid), Modifier, 6.dp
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
                            // The sleep word: a tap steps off, through the minutes, to the song's
                            // end; the minutes left are said anew every 20 seconds.
                            val sleep = Sleep.at.collectAsState()
                            nowTick(produceState(System.currentTimeMillis(), nowSleep(sleep)) { tick(sleep) })
                            Word(Sleep.said(), pixel(13.sp, if (nowSleep(sleep) != 0L) Ink.ink else Ink.mid), Modifier.padding(end = 10.dp)) { Sleep.next() }
                            Row(Modifier.offset(x = 8.dp)) {
                                val small = SHRINK
                                Pixel(small, "mini player", Ink.mid, onClick = { Mini.open() })
                                val full = FULL
                                // Full screen sets the window to full before opening the Playing
                                // page.
                                Pixel(full, "full screen", Ink.mid, onClick = { Win.full(true); open(Page.Playing) })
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
                                    PlayOnList()
                                }
                            }
                        }
                    }
                    // Opening takes a 520 ms expand from the top with a 260 ms fade, and closing a
                    // faster 260 ms shrink with a 140 ms fade. Because hh is part of the
                    // condition, a song change or the start of casting hides the overlay while
                    // pathDown stays true.
                    androidx.compose.animation.AnimatedVisibility(
                        visible = pathDown.value && hh != null, enter = expandVertically(tween(520, easing = Motion.expo), Alignment.Top) + fadeIn(tween(260, easing = Motion.expo)),
                        exit = shrinkVertically(tween(260, easing = Motion.expo), Alignment.Top) + fadeOut(tween(140, easing = Motion.expo))
                    ) { AnimatedContent(hh, pathDown) }
                }
            }
        }
    }
}

/*
 * Reads and writes Compose state holders through small named helpers, so the player column can
 * reach each value from one place. Getters return the holder's current value, and setters assign a
 * new one, so reading inside a composable subscribes it to recomposition. The composables below
 * use these helpers to draw the tappable Heard word and the current song's cover.
 */
/**
 * Returns the value held at the moment of the call; it does not subscribe anything unless called
 * during composition.
 */
private fun railOffer(offer: androidx.compose.runtime.State<Update?>): Update? { return offer.value }

private fun pairingPeers(peers: androidx.compose.runtime.State<List<Sync.Peer>>): List<Sync.Peer> { return peers.value }

private fun pairingHidden(hidden: androidx.compose.runtime.State<Boolean>): Boolean { return hidden.value }

private fun pairingCode(code: androidx.compose.runtime.State<String>): String { return code.value }

private fun pairingLink(link: androidx.compose.runtime.State<String?>): String? { return link.value }

// --- NOW — the player column ----------------------------------------------------

fun nowSleep(sleep: androidx.compose.runtime.State<Long>): Long { return sleep.value }

private fun nowTick(tick: androidx.compose.runtime.State<Long>): Long { return tick.value }

/**
 * The menu offset is null when nothing is stored, and the paired setter below may write null back.
 */
private fun nowMenuAt(menuAt: androidx.compose.runtime.MutableState<Offset?>): Offset? { return menuAt.value }

private fun nowSetMenuAt(menuAt: androidx.compose.runtime.MutableState<Offset?>, v: Offset?) { menuAt.value = v }

private fun nowPos(pos: androidx.compose.runtime.State<Long>): Long { return pos.value }

private fun nowHeard(heard: androidx.compose.runtime.State<Heard?>): Heard? { return heard.value }

private fun nowOn(on: androidx.compose.runtime.State<Casting.Speaker?>): Casting.Speaker? { return on.value }

private fun nowPathDown(pathDown: androidx.compose.runtime.MutableState<Boolean>): Boolean { return pathDown.value }

private fun nowSetPathDown(pathDown: androidx.compose.runtime.MutableState<Boolean>, v: Boolean) { pathDown.value = v }

private fun nowOver(over: androidx.compose.runtime.State<Boolean>): Boolean { return over.value }

private fun nowDragging(dragging: androidx.compose.runtime.MutableState<Boolean>): Boolean { return dragging.value }

private fun nowSetDragging(dragging: androidx.compose.runtime.MutableState<Boolean>, v: Boolean) { dragging.value = v }

private fun nowNow(now: androidx.compose.runtime.State<Player.Now?>): Player.Now? { return now.value }

private fun nowTrouble(trouble: androidx.compose.runtime.State<String?>): String? { return trouble.value }

private fun nowShows(shows: androidx.compose.runtime.MutableState<String>): String { return shows.value }

private fun nowSetShows(shows: androidx.compose.runtime.MutableState<String>, v: String) { shows.value = v }

/**
 * Unwraps the Dp to a plain Float in dp units, not pixels, so callers must convert it before
 * drawing.
 */
private fun nowWide(wide: androidx.compose.runtime.State<Dp>): Float { return wide.value.value }

//  the waking: alpha 0→1 and a little risen

private fun risingLayer(shown: Animatable<Float, AnimationVector1D>, graphicsLayer: GraphicsLayerScope) {
    // Alpha follows the animation directly, so shown 0 is invisible and shown 1 is opaque.
    graphicsLayer.alpha = shown.value
    // The offset shrinks linearly to zero as shown reaches 1; at shown 0.5 the layer sits 0.5 ×
    // 0.6 = 0.3 of the drift distance below its place.
    graphicsLayer.translationY = (1f - shown.value) * with(graphicsLayer) { Motion.drift.toPx() } * 0.6f // rises only a little
}

/**
 * Draws nothing when hh is null; otherwise the word uses the ink colour when the Heard is lossless
 * or the path is open, and each tap flips pathDown.
 */
@Composable
private fun PathDown(hh: Heard?, pathDown: androidx.compose.runtime.MutableState<Boolean>) {
    // the Heard line is also a tap target that toggles the path disclosure
    hh?.let { h ->
        Word(
            h.word,
            pixel(
                12.sp, when { h.lossless || nowPathDown(pathDown) -> Ink.ink
                else -> Ink.mid }
            ),
        ) { nowSetPathDown(pathDown, !nowPathDown(pathDown)) }
    }
}

@Composable
private fun nowSongCover(n: Player.Now) {
    // An empty album name falls back to the song title, so a song with album "" gets its title as
    // the art key.
    val art = n.song.album.takeIf { it.isNotEmpty() } ?: n.song.title
    CoverOf(
        n.song,
        art,
        modifier = Modifier.fillMaxSize(),
        px = 720,
        playing = n.playing
    )
}

/**
 * Overwrites shows unconditionally, the same as nowSetShows.
 */
private fun nowOnWord(w: String, shows: androidx.compose.runtime.MutableState<String>) { shows.value = w }

/** Nothing plays because the sound couldn't start: what went wrong, and another go. */
@Composable
private fun NoSound(trouble: String) {
    Column {
        BasicText(trouble.lowercase(), style = pixel(12.sp, Ink.mid))
        Word("try again", pixel(13.sp), Modifier.padding(top = 6.dp), 6.dp) { Player.retry() }
    }
}

/** Over up next: whether radio keeps the queue going once it runs out, and a tap to switch. */
@Composable
private fun RadioWord() {
    val on by Player.radio.collectAsState()
    Word(if (on) "radio after: on" else "radio after: off", pixel(12.sp, if (on) Ink.mid else Ink.dim), Modifier.padding(bottom = 8.dp), 6.dp) { Player.radio(!on) }
}
