/*
 * Draws pixel glyphs, each a list of equal-length rows, as filled square cells on a Canvas, and
 * wraps them as the player's buttons and volume control. Pixel is the shared button: one
 * interaction source drives an animated tint, a delayed tooltip and the click, with the glyph
 * drawn by Sprite. Controls and Volume read Player and Casting state flows, so they recompose when
 * those flows change, and each input sends its result back through calls on Player. Volume shows
 * the casting level whenever Casting.on is non-null and the local level and mute otherwise.
 * brighter gives the hover step for both Pixel and the volume knob.
 */
package app.ink.music

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.TooltipArea
import androidx.compose.foundation.TooltipPlacement
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.onPointerEvent
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.awt.Cursor
import kotlin.math.abs

// Pixel glyphs: '#' is an inked cell, '.' an empty one.
private val CLOSE = listOf("##...##", ".##.##.", "..###..", "...#...")
/**
 * A left-pointing chevron, four cells wide and seven tall, with the same rows as OPEN_LEFT.
 */
val BACK_ARROW = listOf("...#", "..##", ".##.", "##..", ".##.", "..##", "...#")
/**
 * A bar on the left with a triangle pointing left against it, five by seven cells.
 */
val BACK = listOf("#...#", "#..##", "#.###", "#####", "#.###", "#..##", "#...#")
/**
 * A right-pointing triangle five cells wide and nine tall, widening by one cell per row to the
 * middle row.
 */
val PLAY = listOf("#....", "##...", "###..", "####.", "#####", "####.", "###..", "##...", "#....")
/**
 * Two bars two cells wide with one empty column between them, as tall as PLAY so the two swap in
 * place.
 */
val PAUSE = listOf("##.##", "##.##", "##.##", "##.##", "##.##", "##.##", "##.##", "##.##", "##.##")
/** Volume knob. */
private val KNOB = listOf(".##.", "####", "####", "####", "####", "####", ".##.")
/**
 * An upward chevron seven by four cells, drawn by Opens when it is not in left mode.
 */
val OPEN_UP = listOf("...#...", "..###..", ".##.##.", "##...##")
/**
 * The rows are the same as BACK_ARROW: a left-pointing chevron four by seven cells.
 */
val OPEN_LEFT = listOf("...#", "..##", ".##.", "##..", ".##.", "..##", "...#")
/** Right-pointing counterpart to [OPEN_LEFT]. */
val BACK_RIGHT = listOf("#...", "##..", ".##.", "..##", ".##.", "##..", "#...")
/**
 * The mirror of BACK: a triangle pointing right against a bar on the right, five by seven cells.
 */
val NEXT = listOf("#...#", "##..#", "###.#", "#####", "###.#", "##..#", "#...#")
/**
 * Eleven by seven cells: two paths that cross in the middle, each ending in an arrowhead at the
 * right.
 */
private val SHUFFLE = listOf("........#..", "##....#####", "..#..#..#..", "...##......", "..#..#..#..", "##....#####", "........#..")
/**
 * Eleven by seven cells: a closed loop with an arrowhead at the upper left and one at the lower
 * right; REPEAT_ONE differs only in its middle row.
 */
private val REPEAT = listOf("..#........", ".##########", "#.#.......#", "#.........#", "#.......#.#", "##########.", "........#..")
/** [REPEAT] with a dot inside it — the *repeat one* state of the same button. */
private val REPEAT_ONE = listOf("..#........", ".##########", "#.#.......#", "#....#....#", "#.......#.#", "##########.", "........#..")
/**
 * A ten by thirteen cell box holding two cones, a small one above a larger one.
 */
val SPEAKER = listOf(
    "##########", "#........#", "#...##...#", "#...##...#", "#........#", "#..####..#", "#.#....#.#",
    "#.#.##.#.#", "#.#.##.#.#", "#.#....#.#", "#..####..#", "#........#", "##########"
)
/** A speaker with sound leaving it. */
private val LOUD = listOf("...#.....", "..##..#..", "####...#.", "####.#.#.", "####...#.", "..##..#..", "...#.....")
/** A speaker with a cross beside it — the mute mark. */
private val MUTED = listOf("...#.....", "..##.....", "####.#.#.", "####..#..", "####.#.#.", "..##.....", "...#.....")
/** Magnifying glass. */
val SEARCH = listOf(".###...", "#...#..", "#...#..", "#...#..", ".####..", ".....#.", "......#")
/** Corners pointing outward — go full. */
val FULL = listOf("###.###", "#.....#", "#.....#", ".......", "#.....#", "#.....#", "###.###")
/** Corners pointing inward — leave full. */
val UNFULL = listOf("#.....#", "##...##", ".......", ".......", ".......", "##...##", "#.....#")
/**
 * The same rows as CLOSE: a downward chevron seven by four cells, the vertical mirror of UNTUCK.
 */
val TUCK = listOf("##...##", ".##.##.", "..###..", "...#...")
/**
 * The same rows as OPEN_UP.
 */
val UNTUCK = listOf("...#...", "..###..", ".##.##.", "##...##")
/** Colour of a toggle that is off. */
private val OFF get() = Ink.dim

/**
 * A clickable area around [content] that shows a chevron while hovered:
 * sliding in at the left edge when [left], otherwise at the bottom centre.
 */
@Composable
fun Opens(
    modifier: Modifier,
    onOpen: () -> Unit,
    left: Boolean = false,
    content: @Composable () -> Unit
) {
    // One source feeds hoverable and clickable, so the hover state covers the whole box and clicks
    // raise no ripple because indication is null.
    val source = remember { MutableInteractionSource() }
    val over by source.collectIsHoveredAsState()
    Box(
        modifier
            .hoverable(source)
            .pointerHoverIcon(PointerIcon(Cursor(Cursor.HAND_CURSOR)))
            .clickable(interactionSource = source, indication = null, onClick = felt(onClick = onOpen))
    ) {
        // Content is placed first, so the chevron drawn after it sits on top within the Box.
        content()
        if (left) {
            // Slides in from its full width, and out by half of it, faster.
            AnimatedVisibility(
                visible = over,
                modifier = Modifier.align(Alignment.CenterStart),
                enter = slideInHorizontally(tween(260, easing = Motion.expo)) { it } +
                    fadeIn(tween(260, easing = Motion.expo)),
                exit = slideOutHorizontally(tween(140, easing = Motion.expo)) { it / 2 } +
                    fadeOut(tween(140, easing = Motion.expo))
            ) {
            }
        } else if (over) {
            // The black backing and its padding set the chevron apart from the content beneath it;
            // at 14 by 8 dp the seven by four glyph gets 2 dp cells.
            Box(Modifier.align(Alignment.BottomCenter)
                .background(Ink.black)
                .padding(start = 10.dp, top = 6.dp, end = 10.dp, bottom = 4.dp)) {
                Chevron(OPEN_UP, 14.dp, 8.dp)
            }
        }
    }
}

/** A chevron drawn cell by cell. */
@Composable
fun Chevron(rows: List<String>, w: Dp, h: Dp, colour: Color = Ink.ink) {
    // Cell size comes from width alone, so h should equal rows × cell; for OPEN_UP at 14 dp, 14 /
    // 7 = 2 dp per cell and 4 rows fill exactly 8 dp.
    Canvas(Modifier.size(w, h)) {
        // rows must hold at least one row, since rows[0] is read, and every row should be as long
        // as the first.
        val cell = size.width / rows[0].length
        for ((r, row) in rows.withIndex())
            for ((c, ch) in row.withIndex())
                if (ch == '#') drawRect(colour, Offset(c * cell, r * cell), Size(cell, cell))
    }
}

/**
 * Transport, pixel by pixel. [small] uses 2dp cells and tight spacing instead
 * of 3dp cells spread across the row; [both] adds shuffle and repeat at the ends.
 */
@Composable
fun Controls(n: Player.Now, modifier: Modifier = Modifier, small: Boolean = false, both: Boolean = !small) {
    // Shuffle is a flag; repeat is an Int whose value 0 is off, 2 is repeat one, and any other
    // value is shown as plain repeat on.
    val shuffle by Player.shuffle.collectAsState()
    val repeat by Player.repeat.collectAsState()
    // Each Pixel pads by four cells across and six cells down, so this choice also sets each
    // button's hit area.
    val cell = if (small) 2.dp else 3.dp
    // Full size spreads the buttons across the row; small packs them 4 dp apart, and the extra 10
    // dp padding on shuffle and repeat sets the outer pair apart.
    Row(
        modifier,
        horizontalArrangement = if (small) Arrangement.spacedBy(4.dp) else Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // An off toggle is drawn in OFF and an on one in Ink.ink, and its name carries the state
        // for the tooltip and accessibility.
        if (both) Pixel(SHUFFLE, if (shuffle) "shuffle, on" else "shuffle, off",
            if (shuffle) Ink.ink else OFF, Modifier.padding(end = if (small) 10.dp else 0.dp), cell) { Player.shuffle() }
        Pixel(BACK, "back", Ink.ink, cell = cell) { Player.previous() }
        // The glyph, the label and the click follow n.playing, so one button serves as both play
        // and pause.
        Pixel(if (n.playing) PAUSE else PLAY, if (n.playing) "pause" else "play", Ink.ink, cell = cell) { Player.toggle() }
        Pixel(NEXT, "next", Ink.ink, cell = cell) { Player.next() }
        // Only the value 2 gives the dotted glyph, while any nonzero value gives the lit colour;
        // the else label covers 1 and every other value.
        if (both) Pixel(if (repeat == 2) REPEAT_ONE else REPEAT,
            when (repeat) { 0 -> "repeat, off"; 2 -> "repeat one"; else -> "repeat, on" },
            if (repeat != 0) Ink.ink else OFF, Modifier.padding(start = if (small) 10.dp else 0.dp), cell) { Player.repeat() }
    }
}

/**
 * Volume, pixel by pixel: a mute glyph, a rail of width [line] with a pixel
 * knob, and the level as text beside it. The rail can be dragged and the
 * whole row scrolled. While casting, the speaker's level is shown instead of
 * the local one. [shrinks] lets the rail give up width to the row.
 */
@OptIn(ExperimentalComposeUiApi::class)
@Composable
fun Volume(modifier: Modifier = Modifier, line: Dp = 120.dp, shrinks: Boolean = false) {
    val mine by Player.volume.collectAsState()
    val muted by Player.muted.collectAsState()
    val speaker by Casting.volume.collectAsState()
    val on by Casting.on.collectAsState()
    // The speaker level is a 0..1 fraction scaled and truncated, so 0.456 shows as 45, and a null
    // speaker level reads as 0.
    val level = if (on != null) ((speaker ?: 0f) * 100).toInt() else mine
    // The level under the hand while dragging, null otherwise.
    val dragging = remember { mutableStateOf<Int?>(null) }
    // While dragging, the level under the hand is drawn before the player reports it back.
    val shown = dragging.value ?: level
    // Mute counts only while not casting, since the speaker level stands in for mute then.
    val quiet = on == null && muted
    // Where the wheel is heading and when it last moved, kept across events.
    val aim = remember { floatArrayOf(0f) }
    val lastScroll = remember { longArrayOf(0L) }
    Row(
        modifier.onPointerEvent(PointerEventType.Scroll) { e ->
            // The dominant axis wins; scrolling up raises the volume.
            val d = e.changes.first().scrollDelta
            val horizontal = abs(d.x) > abs(d.y)
            // The sign of the vertical scroll is flipped because a negative y delta means the
            // wheel rolled up.
            val rolling = (if (horizontal) d.x else -d.y)
            if (rolling == 0f) return@onPointerEvent
            // Ticks within 700 ms build on the last aim rather than the
            // player's level, which may not have caught up yet.
            val now = System.currentTimeMillis()
            // For example, at level 40, two upward ticks 300 ms apart with rolling 1 give 42 and
            // then 44, even if the level still reads 40 on the second tick; while quiet a fresh
            // run starts from 0.
            val from = if (now - lastScroll[0] < 700) aim[0] else if (quiet) 0f else level.toFloat()
            // Each unit of scroll moves the level by 2, kept within 0..100.
            aim[0] = (from + rolling * 2).coerceIn(0f, 100f)
            lastScroll[0] = now
            // Truncation toward zero means a sum like 43.9 sends 43.
            val here = aim[0].toInt()
            // Player.volume is skipped when the level would not change, except while quiet, when
            // it is always called.
            if (here != level || quiet) Player.volume(here)
            // Consuming the changes keeps an enclosing scrollable from also acting on this wheel
            // event.
            e.changes.forEach { it.consume() }
        },
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The quiet glyph shows when muted or when the shown level is 0, while the name switches
        // only on mute.
        Pixel(if (!quiet && shown != 0) LOUD else MUTED, if (quiet) "unmute" else "mute",
            if (quiet) OFF else Ink.mid) {
            // While casting there is no local mute; the speaker goes to 0.
            if (on == null) {
                // Player.volume(0) sets the level to zero while casting; it does not toggle, so a
                // second click has nothing to restore.
                Player.mute()
            } else Player.volume(0)
        }
        val hover = remember { MutableInteractionSource() }
        val inside by hover.collectIsHoveredAsState()
        // weight with fill false lets the rail narrow below line when the row lacks room but never
        // grow past it.
        BoxWithConstraints(
            (if (shrinks) Modifier.weight(1f, fill = false) else Modifier).width(line).height(17.dp)
                .hoverable(hover)
                .pointerHoverIcon(PointerIcon(Cursor(Cursor.HAND_CURSOR)))
                .pointerInput(Unit) {
                    // The tap position maps to a level in one call: a tap at 60 px on a 120 px
                    // rail sends 50.
                    detectTapGestures { o ->
                        Player.volume((o.x / size.width * 100).toInt().coerceIn(0, 100))
                    }
                }
                .pointerInput(Unit) {
                // The rail's width maps to 0..100.
                fun via(x: Float) = (x / size.width * 100).toInt().coerceIn(0, 100)
                // Taps and drags use separate pointerInput blocks keyed on Unit, so the handlers
                // are installed once and read dragging through its state holder.
                detectHorizontalDragGestures(
                    // Intermediate levels are applied locally; the final one
                    // is sent when the drag ends or is cancelled.
                    onDragStart = { o -> val v = via(o.x); Player.volume(v, false); dragging.value = v },
                    onDragEnd = { dragging.value?.let { Player.volume(it) }; dragging.value = null },
                    onDragCancel = { dragging.value?.let { Player.volume(it) }; dragging.value = null },
                    onHorizontalDrag = { change, _ ->
                        change.consume()
                        val v = via(change.position.x)
                        if (dragging.value != v) {
                            // Calls are made only when the whole-number level changes, not on
                            // every pixel of movement.
                            dragging.value = v
                            Player.volume(v, false)
                        }
                    })
            },
            contentAlignment = Alignment.CenterStart) {
            // A drag in progress lights the fill, the knob and the number in full ink.
            val active = dragging.value != null
            Box(Modifier.fillMaxWidth().height(1.dp).background(Ink.line)) {
                // The inner box fills shown / 100 of the rail's width, so 25 fills a quarter, and
                // nothing while quiet.
                Box(Modifier.fillMaxWidth(if (quiet) 0f else shown / 100f).height(1.dp)
                    .background(if (active) Ink.ink else Ink.mid))
            }
            // Knob position along the rail, 0..1.
            val at = if (quiet) 0f else shown / 100f
            // Drag outranks hover, and hover brightens mid by one step through brighter.
            val lit = if (active) Ink.ink else if (inside) brighter(Ink.mid) else Ink.mid
            // Subtracting half the knob's 8 dp width centres it on the level's point, so at 0 it
            // sits 4 dp left of the rail's start.
            Canvas(Modifier
                .offset(x = this.maxWidth * at - 4.dp)
                .size(width = 8.dp, height = 14.dp)) {
                // An 8 dp width over four columns gives 2 dp cells, and seven rows then fill the
                // 14 dp height.
                val cell = size.width / 4
                for ((r, row) in KNOB.withIndex()) for ((c, ch) in row.withIndex())
                    if (ch == '#') drawRect(lit, Offset(c * cell, r * cell), Size(cell, cell))
            }
        }
        Spacer(Modifier.width(10.dp))
        // The text reads muted while quiet and otherwise the shown level, and it lights during a
        // drag like the rail.
        BasicText(if (quiet) "muted" else shown.toString(),
            style = pixel(12.sp, if (dragging.value != null) Ink.ink else Ink.mid),
            softWrap = false, maxLines = 1)
    }
}

/** Close button. */
@Composable
fun CloseArrow(modifier: Modifier = Modifier, onClick: () -> Unit) = Pixel(CLOSE, "close", Ink.ink, modifier, onClick = onClick)

/**
 * Any glyph as a button. The colour passed is the resting state; hover
 * brightens a step and press dims to mid. The name shows as a tooltip.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun Pixel(rows: List<String>, name: String, colour: Color, modifier: Modifier = Modifier, cell: Dp = 2.dp, onClick: () -> Unit) {
    val s = remember { MutableInteractionSource() }
    val down by s.collectIsPressedAsState()
    val over by s.collectIsHoveredAsState()
    // Press outranks hover, so a held button shows mid even while the pointer is over it.
    val target = if (down) Ink.mid else if (over) brighter(colour) else colour
    // The tint eases to each new target over 150 ms instead of jumping; the name labels the
    // animation.
    val tone by animateColorAsState(target, tween(150), label = name)
    // The tooltip appears after the pointer rests for 500 ms, and it is placed 20 dp below the
    // cursor.
    TooltipArea(tooltip = { Said(name) }, modifier = modifier,
        delayMillis = 500, tooltipPlacement = TooltipPlacement.CursorPoint(offset = DpOffset(0.dp, 20.dp))) {
        // The padding scales with cell, so with 3 dp cells the hit area extends 12 dp to each side
        // and 18 dp above and below the glyph.
        Box(Modifier
            .semantics { contentDescription = name; role = Role.Button }
            .hoverable(s)
            .clickable(interactionSource = s, indication = null, onClick = felt(onClick = onClick))
            .padding(horizontal = cell * 4, vertical = cell * 6)
        ) { Sprite(rows, tone, cell) }
    }
}

/** The tooltip: the name in lowercase, in the pixel face, on black with a thin line around it. */
@Composable
private fun Said(name: String) = Box(
    Modifier.background(Ink.black).border(1.dp, Ink.line)
        .padding(horizontal = 8.dp, vertical = 5.dp)) {
    // Lowercasing here means names given in any case show the same in the tooltip, while the
    // accessibility description keeps the name as passed.
    BasicText(name.lowercase(),
        style = pixel(12.sp, Ink.ink))
}

/** The hover step: raise the alpha to mid's, or to fully opaque if it is already there. */
fun brighter(c: Color): Color =
    if (c.alpha < Ink.mid.alpha - 0.01f) c.copy(alpha = Ink.mid.alpha) else c.copy(alpha = 1f)
