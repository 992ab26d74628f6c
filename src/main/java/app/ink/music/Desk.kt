/*
 * Compose desktop pieces for the app's desk: a density wrapper, a tray icon and a mini-player
 * window. Each collects a StateFlow (Size.chosen, Tucked.keep, Player.now, Mini.on), so it
 * recomposes on change and returns early, showing nothing, when its flag is off. MiniWindow draws
 * its content inside Sized so the mini-player follows the chosen scale.
 */
package app.ink.music

import androidx.compose.foundation.window.WindowDraggableArea
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.graphics.painter.Painter
import kotlin.system.exitProcess
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.Tray
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.rememberWindowState
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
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
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.draganddrop.dragAndDropTarget
import androidx.compose.material3.Text
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.setValue
import androidx.compose.ui.draganddrop.DragAndDropEvent
import androidx.compose.ui.draganddrop.DragAndDropTarget
import androidx.compose.ui.draganddrop.DragData
import androidx.compose.ui.draganddrop.dragData
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import java.io.File
import java.net.URI
import kotlinx.coroutines.delay
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.ui.window.FrameWindowScope
import androidx.compose.ui.window.MenuScope
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.window.WindowDraggableArea
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.State
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.window.WindowState

/** Small 6×6 glyphs, '#' is ink: an arrow out to the top-right corner,
 *  and one pointing down to the bottom-right. */
private val OPEN = listOf(
    "..####",
    "....##",
    "...#.#",
    "..#..#",
    ".#....",
    "#.....",
)

/**
 * Same rows as OPEN in reverse order, so the glyph is OPEN flipped top to bottom.
 */
val SHRINK = listOf(
    "#.....",
    ".#....",
    "..#..#",
    "...#.#",
    "....##",
    "..####",
)

/** Shows the content at the chosen size: the density is scaled by it,
 *  the font scale is kept as it is. */
@Composable
fun Sized(content: @Composable () -> Unit) {
    val chosen by Size.chosen.collectAsState()
    val here = LocalDensity.current
    // With a base density of 2.0 and a factor of 1.25, the new density is 2.5, so dp and sp sizes
    // grow by a quarter; the user's font scale still applies on top.
    CompositionLocalProvider(
        LocalDensity provides Density(
            density = here.density * Size.of(chosen),
            fontScale = here.fontScale
        ),
        content = content
    )
}

// ══════════════════════════════════════════════════════════════════════
// tucked away
// ══════════════════════════════════════════════════════════════════════

/** The tray icon, shown only while the desk is tucked away. Its tooltip
 *  names the song playing, if any. */
@Composable
fun ApplicationScope.InkTray() {
    val keep by Tucked.keep.collectAsState()
    if (!keep) return
    val now by Player.now.collectAsState()
    // Copied to a local because a delegated property cannot be smart cast, and the tooltip and
    // menu both test it for null.
    val n = now
    Tray(
        icon = inkIcon,
        tooltip = (n?.let { it.song.title + " · " + it.song.artist } ?: "ink music"),
        onAction = remember { { Tucked.back() } }, // the tray's action brings the desk back
        menu = {
            if (n != null) Item(n.song.title + " · " + n.song.artist, enabled = false, onClick = {})
            trayMenu(n, this)
        },
    )
}

/** The window and tray icon the user chose. */
internal val inkIcon: Painter
    @Composable get() = DeskIcon.painter(DeskIcon.chosen.collectAsState().value)

/** Leaves the program: the window's place and the player's state are kept first. */
fun quit() {
    Win.state?.let { Placed.keep(it) }
    runCatching { Player.close() }
    exitProcess(0)
}

// ══════════════════════════════════════════════════════════════════════
// mini-player
// ══════════════════════════════════════════════════════════════════════

/** The mini-player: a small undecorated window that stays on top, sized
 *  by the chosen size and placed where Mini keeps it. */
@Composable
fun MiniWindow() {
    val on by Mini.on.collectAsState()
    if (!on) return
    // With a factor of 1.5 this is 660×192 dp.
    val size = DpSize(440.dp, 128.dp) * Size.of(Size.chosen.value)
    // Position and size are only initial values here, so later changes to them do not move or
    // resize an open window.
    val state = rememberWindowState(position = Mini.at(), size = size)
    Window(
        onCloseRequest = remember { { Mini.close() } },
        state = state,
        resizable = false,
        alwaysOnTop = true,
        title = "ink music",
        icon = inkIcon,
        undecorated = true,
    ) { Sized { MiniPlayer(state) } }
}

/** The mini window's body: kept on top, dragged about by any part, its place remembered. */
@Composable
fun FrameWindowScope.MiniPlayer(state: WindowState) {
    val now by Player.now.collectAsState()
    DisposableEffect(window) { miniWindowEffect(this@MiniPlayer, this) }
    // the main window goes once the mini one is up
    AwayAfterDelay()
    CollectMiniPosition(state)
    WindowDraggableArea { miniWindowContent(now) }
}

/*
 * Renders the compact now-playing bar: a square cover on the left, and beside it a clipped pane
 * where the artist name scrolls large and faint behind the title, artist, controls and seek line.
 * The cover fetched at size 320 drives an animated accent colour for the seek line. A right-click
 * anywhere stores the pointer offset, which keeps a song menu open until its dismiss callback
 * clears it. Title and artist become links only when rememberAired gives a value, and both close
 * Mini before they navigate.
 */
// the desk itself: the window shrinks to this bar. What is playing, where it is, and the controls.

/**
 * takes everything it shows from one Player.Now snapshot, so it recomposes whenever that snapshot
 * changes.
 */
@Composable
private fun MiniSleeve(n: Player.Now) {
    // same size 320 as the CoverOf call below; a null cover means the accent falls back to
    // Ink.ink.
    val cover = rememberCover(n.song, 320)
    // any change of cover eases the accent to the new colour over 260 ms instead of jumping.
    val accent by animateColorAsState(cover?.accent ?: Ink.ink, tween(260), label = "accent")
    // the big background name scrolls only when this flag and n.playing are both true.
    val names by Marquees.on.collectAsState()
    val (title, artist) = said(n)
    // null means no menu; a right-click sets it to the pointer offset inside the bar.
    val menuAt = remember { mutableStateOf<Offset?>(null) }
    Row(
        Modifier.fillMaxSize().rightClick { menuAt.value = it },
        verticalAlignment = Alignment.Top,
    ) {
        // the menu exists only while menuAt is set, and its closing lambda resets it to null.
        menuAt.value?.let { SongMenu(n.song, null, null, it, true) { menuAt.value = null } }
        // the album is the label, or the title when the album is empty; full height plus a 1:1
        // ratio keeps the cover square.
        CoverOf(n.song, n.song.album.ifEmpty { n.song.title }, Modifier.fillMaxHeight().aspectRatio(1f), 320, n.playing)
        // clipToBounds stops the 64 sp marquee from spilling over the cover or past the bar.
        Box(Modifier.weight(1f).fillMaxHeight().clipToBounds()) {
            // placed before the Column, so it draws underneath the text and controls at 9 percent
            // alpha.
            Marquee(
                artist,
                n.playing && names,
                Modifier.align(Alignment.BottomStart).fillMaxWidth().padding(bottom = 10.dp),
                64.sp,
                Ink.ink.copy(alpha = 0.09f),
            )
            Column(Modifier.fillMaxSize()) {
                // weight 1 gives this column all the height left over after the seek line at the
                // bottom.
                Column(Modifier.weight(1f).fillMaxWidth().padding(start = 16.dp, top = 10.dp, end = 10.dp)) {
                    val aired = rememberAired(n)
                    val airedSong = rememberAiredSong(n)
                    Row(verticalAlignment = Alignment.Top) {
                        Column(Modifier.weight(1f)) {
                            BasicText(
                                title.uppercase(),
                                style = headline(20.sp),
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                                modifier = if (aired != null) Modifier.clickable(remember { MutableInteractionSource() }, null, onClick = felt {
                                    // looks up the aired song by its title and artist after
                                    // leaving the desk.
                                    Mini.close(); OnAirSong.find(aired.title, aired.artist!!)
                                }) else Modifier,
                            )
                            Spacer(Modifier.height(2.dp))
                            BasicText(
                                artist.lowercase(),
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                                style = pixel(12.sp, Ink.mid),
                                modifier = if (aired != null) Modifier.clickable(remember { MutableInteractionSource() }, null, onClick = felt {
                                    // only the first credited artist is opened, so "A, B" becomes
                                    // Page.Artist("A").
                                    Mini.close(); Nav.open(Page.Artist(aired.artist!!.substringBefore(", ")))
                                }) else Modifier,
                            )
                        }
                        Pixel(OPEN, "back to the window", Ink.mid) { Mini.close() }
                    }
                    // pushes the controls row down to the bottom of the column.
                    Spacer(Modifier.weight(1f))
                    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                        Controls(n, small = true)
                        // hearts the aired song when one is known, otherwise the song that is
                        // playing.
                        Heart(airedSong ?: n.song, 2.dp, Modifier.padding(start = 10.dp))
                        Word(
                            "stop",
                            pixel(12.sp, Ink.mid),
                            Modifier.padding(start = 12.dp),
                            6.dp,
                            onClick = { Player.stop() },
                        )
                        Spacer(Modifier.weight(1f))
                        // stations and songs without a positive duration get no beat counter.
                        if (!n.song.station && n.duration > 0) BeatCounter(n.song.id, n.playing, Modifier.padding(end = 6.dp), false)
                    }
                }
                // times = false draws the seek line without time labels.
                SeekLine(n, accent, times = false)
            }
        }
    }
}

/*
 * Connects the window's drag-and-drop and two brief overlays through shared state flows. The drop
 * target's callbacks set Dropped.over, which DropHint collects to fade its hint in and out. A drop
 * that yields files passes them to Dropped.play. SizeShown collects Size.stepped and Size.chosen
 * and briefly shows the chosen size's name whenever the step counter changes.
 */
/** Files dropped onto the surface are handed to [Dropped.play]; paths that are not valid URIs are skipped. */
fun Modifier.takesDrops(): Modifier = dragAndDropTarget(
    shouldStartDragAndDrop = { event ->
        event.dragData().let { it is DragData.FilesList || (it is DragData.Text && it.readText().startsWith("file:")) }
    },
    target = object : DragAndDropTarget {
        // Entering raises the flag that DropHint observes, and leaving or ending the drag lowers
        // it.
        override fun onEntered(event: DragAndDropEvent) { Dropped.over.value = true }
        override fun onExited(event: DragAndDropEvent) { Dropped.over.value = false }
        override fun onEnded(event: DragAndDropEvent) { Dropped.over.value = false }

        override fun onDrop(event: DragAndDropEvent): Boolean {
            // The flag is cleared before the files are checked, so the hint hides even when the
            // drop is refused.
            Dropped.over.value = false
            // Only a file list yields paths, and any other drag data becomes an empty list.
            val paths = (event.dragData() as? DragData.FilesList)?.readFiles().orEmpty()
            // An entry that fails to parse as a URI, or that File rejects, throws and is skipped:
            // "file:/tmp/a.wav" becomes /tmp/a.wav.
            val files = paths.mapNotNull { runCatching { File(URI(it)) }.getOrNull() }
            // Returning false marks the drop as not accepted, so play is never called with an
            // empty list.
            return if (files.isEmpty()) false else { Dropped.play(files); true }
        }
    },
)

/** Shown while a drag hovers over the surface. */
@Composable
fun DropHint() {
    val over by Dropped.over.collectAsState()
    AnimatedVisibility(
        visible = over,
        enter = fadeIn(tween(260, easing = Motion.expo)),
        exit = fadeOut(tween(140, easing = Motion.expo)),
        content = dropHintContent,
    )
}

/**
 * After each size step the chosen size is shown in the middle of the
 * window for a moment, then fades out again.
 */
@Composable
fun SizeShown() {
    val stepped by Size.stepped.collectAsState()
    val chosen = Size.chosen.collectAsState()
    var shown by remember { mutableStateOf(false) }
    // The effect restarts on every step and cancels the pending delay, so the label stays up until
    // 1200 ms after the last step.
    LaunchedEffect(stepped) {
        // A counter of 0 means no step has happened yet, so nothing shows on first composition.
        if (stepped == 0) return@LaunchedEffect
        shown = true
        delay(1200)
        shown = false
    }
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        AnimatedVisibility(
            visible = shown,
            enter = fadeIn(tween(260, easing = Motion.expo)),
            exit = fadeOut(tween(140, easing = Motion.expo)),
        ) {
            SizeShownContent(chosen)
        }
    }
}

/*
 * Builds the desktop tray menu and the mini window's body from the current Player.Now, which is
 * null when nothing is loaded, and ties a window listener to the mini window's lifetime. A null
 * value hides the transport items and the sleeve and leaves only the ways back and out. The effect
 * function expects to run inside a disposable effect.
 */
/**
 * Tray menu: transport items while something is loaded, then showing the
 * main window and quitting.
 */
@Composable
private fun trayMenu(n: Player.Now?, tray: MenuScope) {
  if (n != null) {
    // The label comes from n.playing at composition, so a playing track shows "Pause"; either
    // label calls Player::toggle.
    tray.Item(if (n.playing) "Pause" else "Play", onClick = Player::toggle)
    tray.Item("Next", onClick = Player::next)
    tray.Item("Back", onClick = Player::previous)
    tray.Separator()
  }
  tray.Item("Show ink music", onClick = Tucked::back)
  tray.Item("Quit", onClick = ::quit)
}

/**
 * Attaches the window listener to the mini window while it is in the
 * composition and detaches it when the window leaves.
 */
private fun miniWindowEffect(frame: FrameWindowScope, effectScope: DisposableEffectScope): DisposableEffectResult {
  val w = frame.window
  // The same listener instance is kept so onDispose can remove exactly the one added here.
  val lost = MiniWindowLostListener(w)
  w.addWindowListener(lost)

  return MiniWindowDispose(w, lost)
}

/** Mini window body: a way back to the main window when nothing plays, else the sleeve. */
@Composable
private fun miniWindowContent(n: Player.Now?) {
  Box(Modifier.fillMaxSize().background(Ink.black).border(1.dp, Ink.line)) {
    // The null case shows placeholder text plus the OPEN glyph, whose click calls Mini.close().
    if (n == null) {
      BasicText("NOTHING PLAYING", Modifier.align(Alignment.CenterStart).padding(start = 16.dp),
        style = headline(18.sp, Ink.dim))
      Pixel(OPEN, "back to the window", Ink.mid, Modifier.align(Alignment.CenterEnd).padding(end = 12.dp)) {
        Mini.close()
      }
    } else {
      MiniSleeve(n)
    }
  }
}

/*
 * A readout of the current size, shown for a moment after each step.
 */
// only drags that carry files are taken
@OptIn(ExperimentalComposeUiApi::class)
private fun carriesFiles(event: DragAndDropEvent): Boolean = event.dragData() is DragData.FilesList

// the size readout: the chosen size in percent, then the keys that change it
@Composable
private fun AnimatedVisibilityScope.SizeShownContent(chosen: State<Float?>) {
    Column(
        Modifier.background(Ink.black).border(1.dp, Ink.line).padding(horizontal = 40.dp, vertical = 24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // the scale is shown as a rounded percentage, so 1.25 becomes "125%"
        BasicText("${Math.round(Size.of(chosen.value) * 100)}%", style = headline(64.sp))
        Spacer(Modifier.height(6.dp))
        // on mac the hint uses the command key symbol, and elsewhere it uses ctrl
        BasicText(
            if (Home.mac) "size \u00b7 \u2318 = and -" else "size \u00b7 ctrl = and -",
            style = pixel(12.sp, Ink.mid),
        )
    }
}
