/*
 * Composes the Frequency card and its text styles. FrequencyCard collects dial, start and
 * first-song state from YourFrequency, and the queue and current song from Player. From these it
 * decides whether the card is live and playing, then hands the values and its remembered slider,
 * hover, width and wheel holders to frequencyCardContent inside a full-width BoxWithConstraints.
 * The private style helpers use dot-matrix faces when Hand.dots is set, else pixel or headline
 * styles.
 */
package app.ink.music

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import java.util.Locale
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import androidx.compose.foundation.Canvas
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.BlendMode
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sin
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.Dp
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.State
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.onPointerEvent
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.runtime.MutableIntState
import java.util.Random
import kotlin.ranges.coerceIn

/** Live red for the playing card; the idle grey follows paper or dark ink. */
private val LIVE = Color(0xFFD71921)
/**
 * A getter rather than a stored value, so each read checks Ink.paper again and the grey tracks the
 * current theme.
 */
private val OFF get() = if (Ink.paper) Color(0xFFD9D8D3) else Color(0xFF262626)

/** Pixel in the pixel theme, monospaced (DotMatrix.mono) in the dot era. */
private fun label(color: Color = Ink.mid) =
    if (Hand.dots) TextStyle(color, 12.sp, fontFamily = DotMatrix.Mono, letterSpacing = 0.08.em)
    else pixel(12.sp, color)

/** Upper-cases the word in the dot era; the pixel theme is unchanged. */
private fun said(word: String): String = if (Hand.dots) word.uppercase(Locale.ROOT) else word

/** Dot-era body/label face (DotMatrix.grotesk); in the pixel theme a
 *  headline from 20sp up, else pixel. */
private fun grotesk(size: TextUnit, color: Color = Ink.ink): TextStyle =
    if (Hand.dots) TextStyle(color, size, fontFamily = DotMatrix.Grotesk, letterSpacing = -0.01.em)
    else if (size.value >= 20f) headline(size, color) else pixel(12.sp, color)

/** Dot-era display face (DotMatrix.doto), headline in the pixel theme. */
private fun hero(size: TextUnit): TextStyle =
    if (Hand.dots) TextStyle(Ink.ink, size, fontFamily = DotMatrix.doto, letterSpacing = -0.02.em)
    else headline(size)

/** Dot-era figure face (DotMatrix.mono), headline in the pixel theme. */
private fun figure(size: TextUnit): TextStyle =
    if (Hand.dots) TextStyle(Ink.ink, size, fontFamily = DotMatrix.Mono) else headline(size)

@Composable
fun FrequencyCard() {
    val dialsState = YourFrequency.dials.collectAsState()
    val d by dialsState
    val startingState = YourFrequency.starting.collectAsState()
    val first by YourFrequency.first.collectAsState()
    val queue by Player.queue.collectAsState()
    val now by Player.now.collectAsState()
    // On while the queue's first song is the last Frequency played (first id).
    val on = first != null && queue.firstOrNull()?.id == first
    // A null now or a paused song gives false, and the card must also be on, so a stopped
    // Frequency never shows as playing.
    val playing = on && now?.playing == true
    // Slider head, reset whenever the dials' tuned position changes.
    val tuned = remember(d.tuned) { mutableFloatStateOf(d.tuned.toFloat()) }
    // The accent cover colour is used only while the card is on; an off card, or no current song,
    // gives null.
    val cover = if (on) now?.song?.let(Covers::accentOf) else null
    // Hover position (null falls back to tuned).
    val hover = remember { mutableStateOf<Float?>(null) }
    // Measured width; lastCol is a plain array cache, so writing it doesn't recompose.
    val wide = remember { mutableIntStateOf(1) }
    val lastCol = remember { intArrayOf(-1) }
    // Wheel end: 700 ms after the last wheel tick the head is let go where it
    // is; each tick restarts the wait.
    val wheeled = remember { mutableIntStateOf(0) }
    // Keying on the tick count cancels the running coroutine at each tick, so only the last tick's
    // 700 ms wait reaches letTuned. The count starts at 0, and the > 0 check keeps the first
    // composition from letting go.
    LaunchedEffect(wheeled.intValue) {
        if (wheeled.intValue > 0) {
            delay(700)
            letTuned(d, tuned.floatValue)
        }
    }
    // The readout follows the hover position, else the tuned head.
    val shown = hover.value ?: tuned.floatValue
    val t = shown.toDouble()
    // On A the readout is exactly 440 Hz.
    val (hz, unit) = if (DotMatrix.isA(FrequencyMix.hzOf(t))) "440" to "Hz" else FrequencyMix.hz(t)
    BoxWithConstraints(Modifier.fillMaxWidth()) {
        // The mutable holders themselves are passed, not their values, so the card can write the
        // tuned head back into this card's state.
        FrequencyCard(on, startingState, playing, t, dialsState, cover, shown, tuned, hz, unit)
    }
}

/*
 * Builds a side panel of the music screen from shared player and frequency state, in up to three
 * stacked parts. When coming is true, it lists up to eight queued songs after the one playing, and
 * tapping a row jumps the player to that song. Next it shows tiles for stuck words, which are read
 * off the main thread and reloaded whenever YourFrequency.first changes. Last, it lists up to
 * eight passed songs that can be played again.
 */
@Composable
private fun FrequencySide(on: Boolean, coming: Boolean) {
    val first by YourFrequency.first.collectAsState()
    if (coming) {
        val queue by Player.queue.collectAsState()
        val now by Player.now.collectAsState()
        BasicText(said("coming up"), style = label())
        // With nothing playing, at is -1, so the list stays empty.
        val at = now?.index ?: -1
        // Only the songs after the one playing, and only while on.
        val next = if (on && at >= 0) queue.drop(at + 1).take(8) else emptyList()
        val starting by YourFrequency.starting.collectAsState()
        // Order matters: real songs win, then the Finding placeholder while on or still starting,
        // and otherwise a hint.
        when {
            next.isNotEmpty() -> next.forEachIndexed { k, song ->
                Row(Modifier.fillMaxWidth().padding(top = 14.dp).pointerHoverIcon(PointerIcon.Hand).clickable(remember { MutableInteractionSource() }, null, onClick = felt { Player.jump(at + 1 + k) }), verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        BasicText(song.title.uppercase(Locale.ROOT), style = headline(18.sp), overflow = TextOverflow.Ellipsis, maxLines = 1)
                        BasicText(said(song.artist.lowercase(Locale.ROOT)), style = label(Ink.mid), overflow = TextOverflow.Ellipsis, maxLines = 1)
                    }
                    // A null lane draws no label; "yours" is drawn in Ink.ink and every other lane
                    // in Ink.mid.
                    YourFrequency.laneOf(song)?.let { BasicText(said(it), Modifier.padding(start = 16.dp), style = label(if (it == "yours") Ink.ink else Ink.mid)) }
                }
            }
            on || starting -> Finding()
            else -> BasicText(said("play, and what it finds shows here"), Modifier.padding(top = 14.dp), style = label(Ink.dim))
        }
    }
    // Keyed on first, so a change restarts the load; until it finishes, stuck is empty and the
    // section is hidden.
    val stuck by produceState(initialValue = emptyList<String>(), first) { value = withContext(Dispatchers.IO) { FrequencySideStuckLoader()(this) } }
    if (stuck.isNotEmpty()) Column(Modifier.padding(top = if (coming) 32.dp else 18.dp)) {
        BasicText(said("found here, now yours"), style = label())
        // The tiles are larger and more of them fit when the coming list is shown.
        val side = if (coming) 88.dp else 64.dp
        Row(Modifier.padding(top = 10.dp), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
            stuck.take(if (coming) 6 else 5).forEachIndexed { k, name -> FoundTile(name, k, side) }
        }
        // Counts only the hidden rest: nine stuck words with coming true show six tiles and "and 3
        // more".
        if (stuck.size > if (coming) 6 else 5) BasicText(said("and ${stuck.size - if (coming) 6 else 5} more"), Modifier.padding(top = 8.dp), style = label(Ink.mid))
    }
    val passed by YourFrequency.passed.collectAsState()
    if (passed.isNotEmpty()) Column(Modifier.padding(top = 18.dp)) {
        BasicText(said("passed by"), style = label())
        passed.take(8).forEach { song ->
            Word(said("${song.title} - ${song.artist}".lowercase(Locale.ROOT)), label(Ink.mid), Modifier.padding(top = 6.dp), touch = 3.dp) { YourFrequency.playPassed(song) }
        }
    }
}

/*
 * Draws a 26-by-13 dot grid on a Canvas through pixelsCanvas, lighting each column to a wave, some
 * noise and a bump around the hovered position. A flicker tick loops while moving and reduced
 * motion is off, and a one-time settle counter starts the drawing.
 */
@Composable
private fun Pixels(
  tuned: Float,
  moving: Boolean,
  needle: Color,
  newColour: Color,
  hover: Float?,
  modifier: Modifier,
) {
  val cols = 26
  val rows = 13

  // Flicker advances only while moving and reduced motion is off; stops once either changes.
  val tick = remember { mutableIntStateOf(0) }
  val less by Moves.less.collectAsState()
  LaunchedEffect(moving, less) { if (moving && !less) while (true) { delay(140); tick.intValue++ } }

  // Settle sweep on open: 12 steps, 100 ms apart, then still
  val settle = remember { mutableIntStateOf(0) }
  LaunchedEffect(Unit) { repeat(12) { delay(100); settle.intValue++ } }

  // tick and settle are read inside the drawing lambda at draw time, so their changes trigger a
  // redraw without being remember keys.
  Canvas(modifier, onDraw = remember(tuned, newColour, hover, moving, needle) {
    { pixelsCanvas(cols, rows, tuned, newColour, hover, moving, needle, settle, tick, this) }
  })
}

/*
 * Builds an artist tile whose face comes from the artist's own song, or else from a song made from
 * a fetched artist photo, or else from a name cover. A 320 px cover is loaded for that song. An
 * effect then waits by rank, shows an animated dither, and fades the real image in over it.
 */
/** An artist tile: the artist's cover (or a name cover when there is no song) with the name
 *  beneath it. A tap opens the artist page. */
@Composable
private fun FoundTile(name: String, k: Int, side: Dp) {
    // The artist's own song, preferring a loved one; it paints the face.
    val own = remember(name) {
        // A row matches when its artist text before the first ", " equals the name, ignoring case.
        // Loved rows win over the first match. The lookup is keyed only on name, so later library
        // or loved changes don't redo it.
        val liked = Loved.ids.value
        (Library.songs.value + TubeAccount.liked.value)
            .filter { it.artist.substringBefore(", ")
                .equals(name, ignoreCase = true) }
            .let { rows -> rows.firstOrNull { it.id in liked } ?: rows.firstOrNull() }
    }
    // The fetch runs only when no own song was found; otherwise info stays null.
    val info by produceState<ArtistInfo?>(null, name, own == null) {
        if (own == null) Artists.of(name).collect { value = it }
    }
    // No song of theirs: a song built from the fetched artist photo paints the face.
    val song: Song? = when {
        // The photo song is remembered per photo, so recompositions reuse the same face song.
        own != null -> own
        else -> info?.photo?.let { photo -> remember(photo) { faceSong(name, photo, true) } }
    }

    // Blocks first, then the photo fades up through the dither; each tile waits its turn by
    // rank. With reduced motion the photo shows solid at once.
    val less by Moves.less.collectAsState()
    // With reduced motion, shown starts true and printed at 1, so the dither branch never draws.
    var shown by remember { mutableStateOf(less) }
    val printed = remember { Animatable(if (less) 1f else 0f) }
    val cover = rememberCover(song, px = 320)
    LaunchedEffect(cover) {
        if (less || cover == null) return@LaunchedEffect
        // For rank 3 this waits 480 ms. The dither then runs 900 ms and the fade 700 ms, so the
        // photo is solid after about 2.08 s.
        kotlinx.coroutines.delay(k * 160L)        // staggered by rank
        shown = true
        kotlinx.coroutines.delay(900L)
        // The photo builds up through the dither with an expo ease over 0.7s.
        printed.animateTo(1f, tween(700, easing = Motion.expo))
    }
    Column(Modifier.width(side).pointerHoverIcon(PointerIcon.Hand)
        // The tile opens the artist page.
        .clickable(remember { MutableInteractionSource() }, null,
            onClick = felt { Nav.open(Page.Artist(name)) })) {
        Box(Modifier.size(side).background(Ink.black), contentAlignment = Alignment.TopStart) {
            if (song != null) {
                // The dither draws only until the fade completes; before shown is set, the tile is
                // the bare black box.
                if (shown && printed.value < 1f)
                    Dithered(song, Modifier.fillMaxSize(), px = 320,
                        print = Print.DITHER)
                cover?.let {
                    // The image alpha tracks printed, so the photo fades in over the dither
                    // underneath.
                    Image(it.image, null, Modifier.fillMaxSize().graphicsLayer {
                        alpha = printed.value
                    }, contentScale = ContentScale.Crop)
                }
            } else NameCover(name, side)
        }
        // The name is lowercased and cut to one ellipsized line.
        BasicText(said(name.lowercase()), Modifier.padding(top = 6.dp),
            label(Ink.mid), maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

/*
 * Draws a looping placeholder list in which a coroutine advances a counter that each recomposition
 * reads. The counter picks which row is highlighted and how many dots each row's two lines show.
 * The tick lives in remembered state, so it survives restarts of the effect and resumes from its
 * last value when motion comes back. The `less` flow both stops the loop and forces every row into
 * its unlit, shortest form.
 */
// Placeholder rows whose highlight steps down every four ticks; the ticking and
// the bar wander stop while `less` is set.
@Composable
private fun Finding(rows: Int = 5) {
    val less by Moves.less.collectAsState()
    val tick = remember { mutableIntStateOf(0) }
    // Keyed on `less`, so each change cancels the running loop and starts a new one; while `less`
    // is true the new effect exits at once and the counter stays frozen.
    LaunchedEffect(less) {
        if (less) return@LaunchedEffect
        while (true) { delay(90); tick.intValue++ }
    }
    Column {
        repeat(rows) { r ->
            val lit = !less && (tick.intValue / 4) % (rows + 2) == r
            val color = if (lit) Ink.mid else OFF
            Row(Modifier.padding(top = 14.dp), verticalAlignment = Alignment.CenterVertically) {
                Canvas(Modifier.size(36.dp)) { findingCanvas(r, lit, tick, this) }
                Column(Modifier.padding(start = 14.dp)) {
                    listOf(Pair(18, 10), Pair(11, 6)).forEachIndexed { line, pair ->
                        val (hi, lo) = pair
                        // sin + 1 spans 0 to 2, so wander spans 0 to hi - lo and the first line
                        // shows 10 to 18 dots; truncation reaches hi only at the sine's peak, and
                        // the per-row and per-line phase offsets keep lines from moving together.
                        val wander = if (less) 0
                            else (((sin(tick.intValue * 0.21 + r * 1.7 + line * 2.3) + 1) * (hi - lo) / 2).toInt())
                        Row(Modifier.padding(top = if (line == 0) 0.dp else 6.dp),
                            horizontalArrangement = Arrangement.spacedBy(2.dp),
                            verticalAlignment = Alignment.Top
                        ) {
                            repeat(lo + wander) {
                                // Only the first, larger line takes the highlight colour; the
                                // second line is always OFF.
                                val c = if (line == 0) color else OFF
                                Box(Modifier.size(if (line == 0) 6.dp else 4.dp).background(c))
                            }
                        }
                    }
                }
            }
        }
        BasicText(said("finding the next ones"), Modifier.padding(top = 14.dp), style = label(Ink.dim))
    }
}

/*
 * Draws the frequency card: a status header, the hertz readout, a pixel band you can tune by hand,
 * the yours/near/new mix with ten-block bars, an optional mood row and a play control. The pointer
 * handlers on the band write two pieces of state: the caller-owned tunedState, which tap, drag and
 * wheel all change, and the local hover share, which goes back into Pixels for previewing. The
 * play control pauses or plays on a card that is on and starts Your Frequency on one that is off,
 * and no click does anything while starting is true. BoxWithConstraints measures the available
 * width once, and that single check decides whether FrequencySide sits beside the card or under it.
 */
// --- The card ---------------------------------------------------------------

/** The frequency card: the readout, the pixel band, the mix and the play control. */
@OptIn(ExperimentalComposeUiApi::class)
@Composable
@Suppress("LongParameterList")
fun FrequencyCard(
    on: Boolean,
    startingState: State<Boolean>,
    playing: Boolean,
    t: Double,
    dialsState: State<FrequencyMix.Dials>,
    cover: Color?,
    shown: Float,
    tunedState: MutableFloatState,
    hz: String,
    unit: String,
) {
    // Reading the dials through delegation makes the card recompose when they change; d is also
    // the key of both pointerInput blocks, so the tap and drag detectors restart with each new
    // Dials value.
    val d by dialsState
    // Starting takes priority over playing in the action word, the control colours and the click
    // handling, and it also blocks clicks.
    val starting by startingState
    // Writes go straight into the caller's MutableFloatState: a tap sets a share of the width, a
    // drag adds to it and the wheel steps it, kept within 0 to 1.
    var tuned by tunedState
    // Index 0 holds the pointer's last x in band pixels, or -1 once the pointer leaves; a plain
    // array is used so these writes never trigger recomposition.
    val lastCol = remember { intArrayOf(-1, -1) }
    // Holds the pointer position as a share of the band width, or null when no pointer is over the
    // band; Pixels receives it on every recomposition.
    var hover by remember { mutableStateOf<Float?>(null) }
    var wheeled by remember { mutableIntStateOf(0) }
    // 700 ms after the last wheel tick the head is let go where it is; each tick restarts the wait.
    LaunchedEffect(wheeled) { if (wheeled > 0) { delay(700); letTuned(d, tuned) } }
    // The band's measured width in pixels; it stays 0 until onSizeChanged first runs, and the Move
    // handler checks for that so it never divides by zero.
    var wide by remember { mutableIntStateOf(0) }

    BoxWithConstraints {
        // Wide enough to put the side panel next to the card.
        val two = maxWidth >= 1080.dp

        // Holds the card column and, only in the wide layout, the side column after it.
        Row {
            Column(
                modifier =
                    if (two) {
                        // In the wide layout the card keeps a fixed 620 dp so the side panel gets
                        // the rest of the row.
                        Modifier.width(620.dp)
                    } else {
                        // In the narrow layout the card fills the width but stops at 620 dp.
                        Modifier.widthIn(max = 620.dp).fillMaxWidth()
                    },
                horizontalAlignment = Alignment.Start,
                verticalArrangement = Arrangement.Top,
            ) {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.SpaceBetween,
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    BasicText(said("frequency"), style = label())
                    // In the dots style, playing shows a red dot with LIVE; in every other case a
                    // status word is shown.
                    if (playing && Hand.dots) {
                        // a dot instead of a word
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Box(Modifier.size(6.dp).background(LIVE, CircleShape))
                            BasicText("LIVE", modifier = Modifier.padding(start = 6.dp), style = label())
                        }
                    } else {
                        // The order of the branches matters: playing outranks starting, and
                        // starting outranks on, so a card that is on and still starting reads
                        // "finding", not "paused".
                        val note =
                            when {
                                playing -> "playing"
                                starting -> "finding"
                                on -> "paused"
                                else -> "your music, never ends"
                            }
                        // The status word uses full ink only while playing; in every other state
                        // it is dimmed.
                        BasicText(said(note), style = label(if (playing) Ink.ink else Ink.dim))
                    }
                }

                Row(Modifier.padding(top = 8.dp), verticalAlignment = Alignment.Bottom) {
                    BasicText(hz, style = hero(64.sp))
                    // The unit is lowercased before it is passed to said.
                    BasicText(said(unit.lowercase()), modifier = Modifier.padding(start = 6.dp, bottom = 12.dp), style = label())
                }

                // The covers supply the colours.
                val ink = if (on && cover != null) cover else Ink.ink
                // The cover colour becomes the main ink only while the card is on, but it becomes
                // the dim colour whenever a cover is present, on or off.
                val dim = cover ?: Ink.dim
                Pixels(
                    shown,
                    playing,
                    ink,
                    dim,
                    hover,
                    Modifier
                        .fillMaxWidth()
                        .padding(top = 12.dp)
                        .height(150.dp)
                        .onSizeChanged { wide = it.width }
                        .pointerHoverIcon(PointerIcon.Hand)
                        .onPointerEvent(PointerEventType.Move) {
                            // preview where the pointer is, as a share of the width
                            if (wide > 0) {
                                // The position is in band pixels, so x = 300 on a 600-pixel band
                                // gives a hover of 0.5.
                                val x = it.changes.first().position.x
                                lastCol[0] = x.toInt()
                                hover = x / wide
                            }
                        }
                        .onPointerEvent(PointerEventType.Exit) {
                            lastCol[0] = -1
                            hover = null
                        }
                        .onPointerEvent(PointerEventType.Scroll) {
                            // A positive delta adds 0.03 to tuned and anything else, zero
                            // included, takes 0.03 from it, so 0.5 becomes 0.53 or 0.47;
                            // the result is kept within 0 to 1.
                            val dy = it.changes.first().scrollDelta.y
                            wheeled++
                            tuned = (tuned + (if (dy > 0) 0.03f else -0.03f)).coerceIn(0f, 1f)
                        }
                        // a tap tunes to where it lands, and dragging follows the hand; both turn
                        // the dials once let go
                        .pointerInput(d, FrequencyCardTapHandler(tunedState, dialsState))
                        .pointerInput(d, FrequencyCardDragHandler(tunedState, dialsState)),
                )

                Row(Modifier.fillMaxWidth().padding(top = 8.dp), horizontalArrangement = Arrangement.SpaceBetween) {
                    BasicText(said("yours"), style = label(Ink.dim))
                    BasicText(said("near"), style = label(Ink.dim))
                    BasicText(said("new"), style = label(Ink.dim))
                }

                // In the dots style the text is capitalised at its first letter; otherwise it is
                // shown in full capitals.
                val meaning = FrequencyMix.said(t)
                BasicText(
                    if (Hand.dots) meaning.replaceFirstChar(Char::uppercase) else meaning.uppercase(),
                    modifier = Modifier.padding(top = 18.dp),
                    style = grotesk(24.sp),
                )
                BasicText(FrequencyMix.meaning(t), modifier = Modifier.padding(top = 4.dp), style = grotesk(14.sp, Ink.mid))

                // re-derived only when the shown value changes
                val share = remember(shown) { FrequencyMix.shares(FrequencyMix.Dials(t)) }
                // Yours and near are rounded separately, and new takes whatever is left, so the
                // three always add up to 100: shares of 0.333 and 0.333 give 33, 33 and 34.
                val yours = (share.getValue("yours") * 100).roundToInt()
                val near = (share.getValue("near") * 100).roundToInt()

                Row(Modifier.fillMaxWidth().padding(top = 20.dp), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                    // The new bar uses the cover colour only while the card is on; otherwise it
                    // falls back to the mid ink.
                    for ((name, pct, color) in listOf(Triple("yours", yours, Ink.ink), Triple("near", near, Ink.mid), Triple("new", 100 - yours - near, if (on && cover != null) cover else Ink.mid))) {
                        Column(Modifier.weight(1f), horizontalAlignment = Alignment.Start) {
                            BasicText(said(name), style = label())
                            Row(Modifier.padding(top = 6.dp), verticalAlignment = Alignment.Bottom) {
                                BasicText("$pct", style = figure(28.sp))
                                BasicText("%", modifier = Modifier.padding(start = 3.dp, bottom = 5.dp), style = label())
                            }
                            // ten blocks, one per ten percent
                            val lit = (pct / 10.0).roundToInt()
                            // roundToInt rounds halves up, so 34 % lights 3 blocks and 35 % lights
                            // 4.
                            Row(Modifier.fillMaxWidth().padding(top = 8.dp).height(6.dp), horizontalArrangement = Arrangement.spacedBy(2.dp)) {
                                for (block in 0 until 10) {
                                    // Blocks whose index is below the lit count take the entry's
                                    // colour, and the rest are OFF.
                                    Box(Modifier.weight(1f).height(6.dp).background(if (block < lit) color else OFF))
                                }
                            }
                        }
                    }
                }

                // narrow, the side panel goes under the card
                if (!two) {
                    // Passes false to FrequencySide, which is the narrow placement under the mix.
                    FrequencySide(on, false)
                }

                // The mood row appears only when some InkMoods entry has a key equal to the dials'
                // mood.
                val placed = InkMoods.ALL.firstOrNull { it.key == d.mood }
                if (placed != null) {
                    Row(horizontalArrangement = Arrangement.spacedBy(18.dp), verticalAlignment = Alignment.Top, modifier = Modifier.padding(top = 18.dp)) {
                        BasicText(said("in ${placed.name.lowercase()}"), style = label())
                        // Clicking "off" calls YourFrequency.turn with a copy of the dials whose
                        // mood is empty text; the other dial values stay as they are.
                        BasicText(
                            said("off"),
                            modifier = Modifier.clickable(interactionSource = remember { MutableInteractionSource() }, indication = null, onClick = felt { YourFrequency.turn(d.copy(mood = "")) }),
                            style = label(Ink.ink),
                        )
                    }
                }

                // Starting outranks playing, so a stream that is still starting shows FINDING and
                // never PAUSE.
                val action = when { starting -> "FINDING"; playing -> "PAUSE"; else -> "PLAY" }
                if (Hand.dots) {
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        modifier =
                            Modifier
                                .padding(top = 24.dp)
                                .border(1.dp, if (starting) Ink.dim else Ink.ink, RoundedCornerShape(50))
                                .clickable(
                                    interactionSource = remember { MutableInteractionSource() },
                                    indication = null,
                                    onClick = felt {
                                        // The click does nothing while starting, toggles when the
                                        // card is already on, and calls play otherwise; the
                                        // headline variant below branches the same way.
                                        when {
                                            starting -> Unit
                                            on -> Player.toggle()
                                            else -> YourFrequency.start()
                                        }
                                    },
                                ).padding(horizontal = 26.dp, vertical = 13.dp),
                    ) {
                        // pause bars while playing, otherwise a play triangle
                        Canvas(Modifier.size(width = 10.dp, height = 12.dp)) {
                            val mark = if (starting) Ink.dim else Ink.ink
                            // The pause bars are drawn only when the card is playing and not
                            // starting; while starting, the control shows a dim triangle.
                            if (playing && !starting) {
                                // Each bar is a third of the width and the bars sit at the two
                                // edges, so a third stays empty between them: on 10 dp, about 3.3
                                // dp each.
                                val bar = size.width / 3f
                                drawRect(mark, topLeft = Offset.Zero, size = Size(bar, size.height))
                                drawRect(mark, topLeft = Offset(size.width - bar, 0f), size = Size(bar, size.height))
                            } else {
                                // The triangle runs from the top-left corner to the middle of the
                                // right edge and back down to the bottom-left, so it points right.
                                val triangle = Path().apply {
                                    moveTo(0f, 0f)
                                    lineTo(size.width, size.height / 2f)
                                    lineTo(0f, size.height)
                                    close()
                                }
                                drawPath(triangle, mark)
                            }
                        }
                        Spacer(Modifier.width(10.dp))
                        // The label takes the same dim-or-ink colour as the border and the mark,
                        // so all three change together while starting.
                        BasicText(action, style = label(if (starting) Ink.dim else Ink.ink).copy(fontSize = 13.sp, letterSpacing = 0.1.em))
                    }
                } else {
                    // Without dots, the same action word is drawn as a large headline, and its
                    // click branches exactly as the dots control does.
                    Word(
                        action,
                        headline(40.sp, if (starting) Ink.dim else Ink.ink),
                        Modifier.padding(top = 20.dp),
                        8.dp,
                    ) {
                        when {
                            starting -> Unit
                            on -> Player.toggle()
                            else -> YourFrequency.start()
                        }
                    }
                }
            }

            // wide, the side panel sits next to the card
            if (two) {
                // The side column takes whatever width is left after the fixed 620 dp card, with a
                // 72 dp gap.
                Column(modifier = Modifier.weight(1f).padding(start = 72.dp)) {
                    // Passes true to FrequencySide, which is the wide placement beside the card.
                    FrequencySide(on, true)
                }
            }
        }
    }
}

/** Lets the tuned head go at [at]: the dials turn there. */
internal fun State<FrequencyMix.Dials>.setDials(at: Float) = letTuned(value, at)

private fun letTuned(d: FrequencyMix.Dials, at: Float) = YourFrequency.turn(d.copy(tuned = at.toDouble()))

/*
 * Draws the pixel canvases for a tuning display. One canvas colours columns by the shares of the
 * tuned mix and sets each column's height from the tick counter, another fades a layer by an
 * animated value, and a third scatters pixels at random. Random is seeded from the tick, so the
 * same tick redraws the same noise and advancing the tick moves the pattern.
 */
/** Draws the pixel grid: one column per slot, coloured by the "yours" and "near" shares of the
 *  tuned mix, lit to a height made of a slow wave, some noise and a bump around the hovered
 *  position. The column under the tuned position is drawn in the needle colour. */
internal fun pixelsCanvas(cols: Int, rows: Int, tuned: Float, newColour: Color, hover: Float?, moving: Boolean, needle: Color, settle: MutableIntState, tick: MutableIntState, canvas: androidx.compose.ui.graphics.drawscope.DrawScope) {
    // A negative settle value skips the whole draw.
    if (settle.intValue < 0) return
    val side = canvas.size.width / cols
    val cell = canvas.size.height / rows
    // getValue throws if the mix lacks a "yours" or "near" key.
    val mix = FrequencyMix.shares(FrequencyMix.Dials(tuned.toDouble()))
    val ours = mix.getValue("yours").toFloat()
    val near = mix.getValue("near").toFloat()
    // The clamp keeps tuned 1.0, which gives cols, inside the last column.
    val at = (tuned * cols).toInt().coerceIn(0, cols - 1)   // column under the needle
    val rnd = Random(tick.intValue * 7919L)
    for (x in 0 until cols) {
        val fx = (x + 0.5f) / cols
        // Colour bands go left to right: ours 0.5, near 0.3 and 10 columns give ink for columns
        // 0–4, mid for 5–7, and newColour for 8–9.
        val colour = when {
            fx < ours -> Ink.ink
            fx < ours + near -> Ink.mid
            else -> newColour
        }
        val trail = if (hover != null) {            // a bump around the hovered position
            // A Gaussian bump, measured in columns, peaks at 6 cells under the hover.
            val d = (fx - hover) * cols; 6.0 * kotlin.math.exp(-d * d / 6.0)
        } else 0.0
        // Height is a base of 4, a sine of ±3, 3 more in the left quarter, a random 0–5 while
        // moving (else 2), plus the trail, clamped to 1..rows.
        val lit = (4 + sin(x / 3.2 + tick.intValue * 0.15) * 3 + (if (x < cols / 4) 3 else 0) +
            (if (moving) rnd.nextInt(6) else 2) + trail).toInt().coerceIn(1, rows)
        for (y in 0 until rows) {
            val c = when {
                // The needle column overrides every row, lit or not.
                x == at -> needle
                y < lit -> colour
                else -> OFF
            }
            // Rows count up from the bottom edge.
            if (Hand.dots) canvas.drawCircle(c, minOf(side, cell) * 0.32f,
                Offset((x + 0.5f) * side, canvas.size.height - (y + 0.5f) * cell))
            else canvas.drawRect(c, topLeft = Offset(x * side + side * 0.12f, canvas.size.height - (y + 1) * cell + cell * 0.12f), size = androidx.compose.ui.geometry.Size(side * 0.76f, cell * 0.76f))
        }
    }
}

private fun foundTileLayer(clear: Animatable<Float, androidx.compose.animation.core.AnimationVector1D>, layer: androidx.compose.ui.graphics.GraphicsLayerScope) { layer.alpha = clear.value }

/** Scattered lit pixels on a 6×6 grid, reseeded from the tick and the row. */
internal fun findingCanvas(r: Int, lit: Boolean, tick: MutableIntState, canvas: androidx.compose.ui.graphics.drawscope.DrawScope) {
    val n = 6; val s = canvas.size.width / n
    val rnd = Random(tick.intValue * 31L + r * 7L)
    for (x in 0 until n) for (y in 0 until n) {
        // About one cell in three is lit.
        val c = if (rnd.nextInt(3) == 0) (if (lit) Ink.ink else Ink.mid) else OFF
        canvas.drawRect(c, topLeft = Offset(x * s + s * 0.12f, y * s + s * 0.12f), size = androidx.compose.ui.geometry.Size(s * 0.76f, s * 0.76f))
    }
}
