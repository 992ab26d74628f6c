/*
 * Tracks the pointer over a scrolling pane so its right-edge scrollbar can be hovered and dragged.
 * An idle loop updates `over` from pointer moves and waits for a primary press on the thumb. It
 * then records the bar height, the thumb length and the grab offset, and moves to a drag loop that
 * reuses those values. On each pointer move, `scrollbarScroll` turns the pointer's y into a
 * fraction of the thumb's travel and launches an `adapter.scrollTo`. Release clears `held` and
 * goes back to idle.
 */
package app.ink.music

import androidx.compose.foundation.v2.ScrollbarAdapter
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.isPrimaryPressed
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.ScrollableState
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.rememberScrollbarAdapter
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Canvas as GraphicsCanvas
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.drawscope.CanvasDrawScope
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.toSize
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.composed
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.graphics.Path

/** Pointer tracking for the pane scrollbar: hovering the right edge over a thumb sets `over`, a
 * primary press there sets `held` and scrolls `adapter` with the pointer until release. */
private suspend fun AwaitPointerEventScope.scrollbarDrag(
    edge: Float,
    adapter: ScrollbarAdapter,
    least: Float,
    over: MutableState<Boolean>,
    held: MutableState<Boolean>,
    scope: CoroutineScope,
) {
    // These are set once at press and read unchanged by the drag loop, so geometry is not measured
    // again mid-drag.
    var height = 0f
    var spanPx = 0f
    var grabOffset = 0f
    while (true) {
        // Idle — wait for a press on a bar that has overflow to grab.
        while (true) {
            // The Initial pass lets this handler see events before child content does.
            val event = awaitPointerEvent(PointerEventPass.Initial)
            val change = event.changes.first()
            // For example, with width 400 and edge 12, only x ≥ 388 counts.
            val viaEdge = change.position.x >= size.width - edge
            val hovering = viaEdge && scrollbarThumb(adapter, least, size.height.toFloat()) != null
            when (event.type) {
                PointerEventType.Move, PointerEventType.Enter -> {
                    over.value = hovering
                }
                PointerEventType.Exit -> {
                    over.value = false
                }
                PointerEventType.Press -> {
                    if (hovering && event.buttons.isPrimaryPressed) {
                        // Grabbing inside the thumb scrolls with zero jump, outside centers it under the pointer.
                        height = size.height.toFloat()
                        val along = scrollbarThumb(adapter, least, height)
                        if (along != null) {
                            val (from, len) = along
                            spanPx = len
                            val at = from
                            val to = from + len
                            val px = change.position
                            // A thumb at 100 with length 40 pressed at y 120 gives offset 20. A
                            // press at y 300 also gives 20 (len / 2), so the thumb centre jumps
                            // under the pointer.
                            grabOffset = if (px.y in at..to) px.y - at else len / 2
                            held.value = true
                            scrollbarScroll(height, spanPx, grabOffset, scope, adapter, change.position.y)
                            // Consuming the press keeps content underneath from also reacting to
                            // it.
                            change.consume()
                            break
                        }
                    }
                }
            }
        }
        // Dragging — follow the pointer until release.
        while (true) {
            val event = awaitPointerEvent(PointerEventPass.Initial)
            val change = event.changes.first()
            // Every drag event is consumed, including the release.
            change.consume()
            if (change.pressed) {
                scrollbarScroll(height, spanPx, grabOffset, scope, adapter, change.position.y)
            } else {
                // `over` is not recomputed here, and stays as it was until the next move.
                held.value = false
                break
            }
        }
    }
}

private fun scrollbarScroll(
    height: Float,
    spanPx: Float,
    grabOffset: Float,
    scope: CoroutineScope,
    adapter: ScrollbarAdapter,
    y: Float,
) {
    // Travel is how far the thumb's top can move. Height 400 with span 40 gives 360. Then y 200
    // with grabOffset 20 gives fraction 0.5, and content 2000 with viewport 400 scrolls to 800.
    val travel = height - spanPx
    // A thumb that fills the bar would make travel zero or negative, so the division is skipped.
    if (travel <= 0f) return
    val fraction = ((y - grabOffset) / travel).coerceIn(0f, 1f)
    // `scrollTo` suspends, so each pointer move launches its own coroutine in `scope`.
    scope.launch {
        adapter.scrollTo((fraction * (adapter.contentSize - adapter.viewportSize)).toDouble())
    }
}

// Thumb start and length along a track [h] tall, never shorter than [least] unless the track is,
// or null when everything fits.
private fun scrollbarThumb(adapter: ScrollbarAdapter, least: Float, h: Float): Pair<Float, Float>? {
    val content = adapter.contentSize
    val view = adapter.viewportSize
    if (content <= view + 1 || h <= 0f) return null
    // With h = 400, view = 800 and content = 3200 the thumb is 100 long; an offset of 1200 out
    // of 2400 places it at 0.5 × 300 = 150.
    val len = (h * view / content).toFloat().coerceIn(least.coerceAtMost(h), h)
    val at = (adapter.scrollOffset / (content - view)).toFloat().coerceIn(0f, 1f) * (h - len)
    return at to len
}

/*
 * Supplies small Compose pieces for a music screen: a time formatter, an artist headline that
 * slides in when the name changes and drifts sideways while playing, clickable words, placeholder
 * covers, and edge-fading and scrollbar modifiers for scrolling containers. The drifting line
 * measures its text once per key and shares its layout and raster through Drawn. A frame loop then
 * advances an offset that a graphics layer applies, so the line can move without being painted
 * again. The feather overloads for lists, grids and scroll states first attach the scrollbar and
 * then fade each edge according to whether that edge can still scroll.
 */
/**
 * Partial seconds are dropped and negative input counts as zero; hours appear only from 3600 s up,
 * so 3,725,900 ms gives 3725 s and "1:02:05", while 59,999 ms gives "0:59".
 */
internal fun clock(ms: Long): String {
    val s = (ms.coerceAtLeast(0) / 1000).toInt()
    return if (s >= 3600) "%d:%02d:%02d".format(s / 3600, (s / 60) % 60, s % 60)
    else "%d:%02d".format(s / 60, s % 60)
}

// Room kept clear along the right edge for the scrollbar.
internal val SCROLLBAR_GUTTER = 10.dp

// The artist line, uppercased; a new name slides in from below as the old one drops away.
@Composable
internal fun Marquee(artist: String, playing: Boolean,
                     modifier: Modifier,
                     size: TextUnit = 150.sp, color: Color = Ink.ink) {
    // The target is the uppercased name, so a change only in letter case starts no transition;
    // `using null` turns off size animation, and a non-null Hand.display replaces the headline's
    // font family.
    AnimatedContent(targetState = artist.uppercase(), modifier = modifier,
        transitionSpec = {
            (slideInVertically(tween(260, easing = Motion.expo)) { it } togetherWith
                slideOutVertically(tween(140, easing = Motion.expo)) { it }) using null
        }, label = "marquee",
    ) { shown ->
        Drift(text = shown, moving = playing,
            style = headline(size, color).let { style ->
                Hand.display?.let { style.copy(fontFamily = it) } ?: style
            },
            modifier = Modifier.fillMaxWidth().padding(bottom = 4.dp))
    }
}

// One line of text that scrolls sideways in a seamless loop while [moving].
// The painted strip is cached in [Drawn] by key; text too big to cache is
// drawn straight from its layout instead.
@Composable
private fun Drift(text: String, style: TextStyle, moving: Boolean, modifier: Modifier) {
    val measurer = rememberTextMeasurer()
    val density = LocalDensity.current

    // A layout already made for this text, style and density is reused.
    val key = Drawn.key(text, style, density)
    // The layout is rebuilt only when the key changes, and a cached layout from Drawn is used
    // before any new measuring.
    val laid = remember(key) {
        Drawn.laid(key) ?: measurer.measure(text, style, softWrap = false, maxLines = 1)
    }
    // The gap between copies is 0.7 of the font size, so a 20 px font leaves 14 px; the tile is
    // one copy plus its gap and is the period of the loop.
    val gap = with(LocalDensity.current) { style.fontSize.toPx() } * 0.7f
    val tile = laid.size.width + gap

    // The offset stays in [0, tile) through the modulo, so a wrap lands on an identical picture.
    var offset by remember { mutableFloatStateOf(0f) }
    // Width lives in an array so onSizeChanged can update it without recomposing; the frame loop
    // reads it on every frame.
    val width = remember { floatArrayOf(0f) }
    // Speed starts at its target, so the first composition does not ease in.
    val speed = remember { Animatable(if (moving) 1f else 0f) }
    // The loop keeps running after moving turns false until speed reaches zero, and it restarts
    // when moving or tile changes.
    LaunchedEffect(moving, tile) {
        coroutineScope {
            // Speed eases toward its target so starting and stopping glide.
            launch { speed.animateTo(if (moving) 1f else 0f) }
            // The first frame only records its time, so a stale timestamp never causes a jump.
            var last = -1L
            while (moving || speed.value > 0f) {
                withFrameNanos { now ->
                    if (last >= 0L && tile > 0f) {
                        val dt = (now - last) / 1_000_000_000f
                        // a box width every eight seconds at full speed
                        offset = (offset + speed.value * width[0] / 8f * dt) % tile
                    }
                    last = now
                }
            }
        }
    }

    val dir = LocalLayoutDirection.current
    // Layouts that Drawn rejects as too big are never rasterized and are drawn from the layout on
    // every frame.
    val big = Drawn.tooBig(laid)

    // Rasterized once off the main thread and shared through [Drawn].
    val drawn by produceState(
        initialValue = Drawn.get(key)?.let { key to it },
        key,
    ) {
        // Nothing is done when the state already holds this key's image, or when the text is drawn
        // directly.
        if (value?.first == key || big) return@produceState
        // The cache is checked again before painting on Dispatchers.Default, and the new bitmap is
        // stored so other lines with the same key reuse it.
        value = key to (Drawn.get(key) ?: withContext(Dispatchers.Default) {
            val bitmap = ImageBitmap(laid.size.width, laid.size.height)
            CanvasDrawScope().draw(density, dir, GraphicsCanvas(bitmap), laid.size.toSize()) {
                drawText(laid)
            }
            bitmap
        }.also { Drawn.put(key, it) })
    }

    // Height is fixed to the layout's height, and clipping hides the tiles that run past the box.
    Box(modifier = modifier.clipToBounds()
        .height(with(density) { laid.size.height.toDp() })
        .onSizeChanged { width[0] = it.width.toFloat() }) {
        // The offset is read inside the layer block, so each frame's change moves the layer
        // without repainting the tiles.
        Canvas(Modifier.fillMaxSize().graphicsLayer { translationX = -offset }) {
            // Only an image made for the current key is drawn.
            val image = drawn?.takeIf { it.first == key }?.second
            // Tiles repeat across the width plus one more, so the shifted loop never shows a gap.
            if (text.isNotEmpty() && tile > 0) {
                if (big) {
                    var x = 0f
                    // With width 300 and tile 120, copies go at 0, 120, 240 and 360, which still
                    // covers the box after a shift of up to 120.
                    while (x < size.width + tile) { drawText(laid, topLeft = Offset(x, 0f)); x += tile }
                } else if (image != null) {
                    var x = 0f
                    while (x < size.width + tile) { drawImage(image, topLeft = Offset(x, 0f)); x += tile }
                }
            }
        }
    }
}

// A clickable line of text that brightens on hover and turns mid while pressed.
@Composable
internal fun Word(text: String, style: TextStyle, modifier: Modifier = Modifier,
                  touch: Dp = 0.dp, onClick: () -> Unit) {
    // One source feeds both hover and click state, and pressed takes priority over hovered.
    val source = remember { MutableInteractionSource() }
    val pressed by source.collectIsPressedAsState()
    val over by source.collectIsHoveredAsState()
    val color by animateColorAsState(
        if (pressed) Ink.mid else if (over) brighter(style.color) else style.color,
        tween(150), label = "word")
    // No indication is shown, so the colour is the only feedback; padding follows clickable, so
    // the touch margin also takes clicks.
    BasicText(text, modifier = modifier.hoverable(source)
            .clickable(source, null, onClick = felt(onClick = onClick))
            .padding(horizontal = touch / 2, vertical = touch),
        style = style.copy(color = color), maxLines = 1,
        overflow = TextOverflow.Ellipsis)
}

// A plain plate with the name in its lower corner, standing in for a cover.
@Composable
internal fun NameCover(name: String, side: Dp, modifier: Modifier = Modifier) {
    // Padding and text scale with the side, so 77 dp gives 7 dp padding and 11 sp text.
    Box(modifier = modifier.size(side)
            .background(Ink.plate)
            .padding(side / 11), contentAlignment = Alignment.BottomStart) {
        BasicText(name.uppercase(), style = headline((side.value / 7f).sp, Ink.mid),
            maxLines = 4, overflow = TextOverflow.Ellipsis)
    }
}

// Fades the content out toward the top and bottom edges. [top] and [bottom]
// give how strongly each edge fades (0..1), over [topSize] and [bottomSize].
internal fun Modifier.feather(top: () -> Float, bottom: () -> Float,
                              topSize: Dp = 20.dp, bottomSize: Dp = 32.dp): Modifier =
    graphicsLayer { compositingStrategy = CompositingStrategy.Offscreen }
        .drawWithContent {
            // The offscreen layer keeps the DstIn mask to this content rather than to whatever
            // lies behind it.
            drawContent()
            val h = size.height
            if (h <= 0f) return@drawWithContent
            // Each fade is a fraction of the height capped at half: with h = 100 px and a 20 px
            // edge at full strength t is 0.2, while with h = 30 px it caps at 0.5.
            val t = (topSize.toPx() * top()).coerceIn(0f, h / 2) / h
            val b = (bottomSize.toPx() * bottom()).coerceIn(0f, h / 2) / h
            if (t <= 0f && b <= 0f) return@drawWithContent
            // For t = 0.2 and b = 0.3 the stops run transparent at 0, black at 0.2, black at 0.7
            // and transparent at 1; an edge with no fade starts or ends black, so it stays opaque.
            val stops = buildList<Pair<Float, Color>> {
                add(0f to (if (t > 0f) Color.Transparent else Ink.black))
                if (t > 0f) add(t to Ink.black)
                if (b > 0f) add(1f - b to Ink.black)
                add(1f to (if (b > 0f) Color.Transparent else Ink.black))
            }.toTypedArray()
            // The gradient masks what was drawn: transparent stops erase it.
            drawRect(Brush.verticalGradient(*stops), blendMode = BlendMode.DstIn)
        }

// Each edge fades only while there is more to scroll toward it.
@Composable
internal fun Modifier.feather(state: ScrollableState, topSize: Dp = 20.dp, bottomSize: Dp = 32.dp): Modifier {
    // Strengths animate between 0 and 1 over 150 ms. The lambdas read them only while drawing, so
    // a change redraws without recomposing.
    val up by animateFloatAsState(if (state.canScrollBackward) 1f else 0f, tween(150), label = "top")
    val down by animateFloatAsState(if (state.canScrollForward) 1f else 0f, tween(150), label = "bottom")
    return feather({ up }, { down }, topSize, bottomSize)
}

/**
 * The cast picks the ScrollableState overload rather than this one. Because the scrollbar comes
 * first in the chain, its bar is drawn outside the faded layer and stays fully visible.
 */
@Composable
internal fun Modifier.feather(state: LazyListState, topSize: Dp = 20.dp, bottomSize: Dp = 32.dp): Modifier =
    scrollbar(rememberScrollbarAdapter(state)).feather(state as ScrollableState, topSize, bottomSize)

@Composable
internal fun Modifier.feather(state: LazyGridState, topSize: Dp = 20.dp, bottomSize: Dp = 32.dp): Modifier =
    scrollbar(rememberScrollbarAdapter(state)).feather(state as ScrollableState, topSize, bottomSize)

@Composable
internal fun Modifier.feather(state: ScrollState, topSize: Dp = 20.dp, bottomSize: Dp = 32.dp): Modifier =
    scrollbar(rememberScrollbarAdapter(state)).feather(state as ScrollableState, topSize, bottomSize)

// A thin scrollbar drawn over the right edge; it can be dragged, and a press
// beside the thumb pages toward it.
@Composable
internal fun Modifier.scrollbar(adapter: ScrollbarAdapter): Modifier {
    // Hover and drag are state, so a change repaints the bar in its new colour.
    var hovered by remember { mutableStateOf(false) }
    var dragging by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val density = LocalDensity.current
    // Presses within 14 dp of the right edge belong to the bar, and the thumb is never shorter
    // than 32 dp unless the track itself is shorter.
    val grip = with(density) { 14.dp.toPx() }
    val min = with(density) { 32.dp.toPx() }

    // Thumb start and length along a track [h] tall, or null when everything fits.
    fun thumb(h: Float): Pair<Float, Float>? = scrollbarThumb(adapter, min, h)

    return this
        .pointerInput(adapter) {
            awaitPointerEventScope {
                while (true) {
                    val event = awaitPointerEvent()
                    // Only the first pointer is followed.
                    val change = event.changes.firstOrNull() ?: continue
                    val pos = change.position
                    hovered = event.type != PointerEventType.Exit && pos.x >= size.width - grip
                    if (event.type != PointerEventType.Press || !hovered) continue
                    val h = size.height.toFloat()
                    val (at, len) = thumb(h) ?: continue
                    // The press is consumed so the content underneath does not handle it too.
                    change.consume()
                    // A press above or below the thumb scrolls one viewport toward it and starts
                    // no drag.
                    if (pos.y < at || pos.y > at + len) {
                        val page = if (pos.y < at) -adapter.viewportSize else adapter.viewportSize
                        scope.launch { adapter.scrollTo(adapter.scrollOffset + page) }
                        continue
                    }
                    dragging = true
                    var last = pos.y
                    // The drag ends on release or when an event carries no change.
                    while (true) {
                        val next = awaitPointerEvent().changes.firstOrNull() ?: break
                        if (!next.pressed) break
                        next.consume()
                        val dy = next.position.y - last
                        last = next.position.y
                        // the thumb travels h - len while the content travels content - view
                        if (h > len) {
                            // In the example above, dragging 10 px scrolls 10 / 300 × 2400 = 80 px
                            // of content; each step scrolls from the current offset.
                            val step = dy / (h - len) * (adapter.contentSize - adapter.viewportSize)
                            scope.launch { adapter.scrollTo(adapter.scrollOffset + step) }
                        }
                    }
                    dragging = false
                }
            }
        }
        .drawWithContent {
            drawContent()
            val (top, length) = thumb(size.height) ?: return@drawWithContent
            val w = 2.dp.toPx()
            val color = when {
                dragging -> Ink.ink; hovered -> Ink.mid; else -> Ink.dim
            }
            // The draw area still includes the gutter, because the padding comes later in the
            // chain, so the 2 dp bar sits 4 dp inside the right edge, within the gutter.
            drawRect(color, topLeft = Offset(size.width - w - 4.dp.toPx(), top),
                size = Size(w, length))
        }
        // Content keeps clear of the bar.
        .padding(end = SCROLLBAR_GUTTER)
}

/*
 * The words pages are made of: the page margins, the close mark, headings and labels, fields and
 * drop-down words, and the play bar. Each is set in the headline or the pixel face in ink.
 */
// The room at a page's sides, and above its first line, clear of the window's drag strip.
val SIDE = 32.dp
val TOP = 36.dp

// The close mark at a page's top start, lined up with the page's text.
@Composable
fun Close(onClose: () -> Unit) {
    Box(Modifier.fillMaxWidth().padding(start = SIDE - 8.dp, top = TOP - 12.dp)) { CloseArrow(onClick = onClose) }
}

// A small label over a group of rows.
@Composable
fun Label(text: String) {
    BasicText(text, Modifier.padding(top = 18.dp, bottom = 8.dp), pixel(12.sp, Ink.mid))
}

// A page's own heading: its name big and uppercased, and a line under it.
@Composable
fun PageHead(title: String, line: String) {
    Column(Modifier.widthIn(max = 640.dp)) {
        BasicText(title.uppercase(), style = headline(56.sp), maxLines = 2)
        Spacer(Modifier.height(8.dp))
        BasicText(line, style = pixel(12.sp, Ink.mid))
    }
}

// A section's heading over its shelf: the title and, under it, what it holds; [action] sits at
// the end of the title's line.
@Composable
fun Section(title: String, line: String, modifier: Modifier = Modifier, action: (@Composable () -> Unit)? = null) {
    Column(modifier.fillMaxWidth().padding(bottom = 14.dp)) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            BasicText(title, Modifier.weight(1f, fill = false), headline(26.sp), maxLines = 2, overflow = TextOverflow.Ellipsis)
            if (action != null) {
                Spacer(Modifier.width(16.dp))
                action()
            }
        }
        Spacer(Modifier.height(4.dp))
        BasicText(line, style = pixel(12.sp, Ink.mid))
    }
}

// The words under a page's heading, in a wrapping row.
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun HeadWords(content: @Composable () -> Unit) {
    FlowRow(Modifier.padding(top = 14.dp), horizontalArrangement = Arrangement.spacedBy(26.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp)) { content() }
}

// A big square that plays on a tap: its title filling the square, and its line under it.
@Composable
fun Hero(title: String, line: String, onClick: () -> Unit) {
    Column(Modifier.fillMaxWidth().clickable(remember { MutableInteractionSource() }, null, onClick = felt(onClick = onClick))) {
        BoxWithConstraints(Modifier.fillMaxWidth().aspectRatio(1f).background(Ink.black).border(1.dp, Ink.line)) {
            val side = maxWidth
            BasicText(title.uppercase(), Modifier.align(Alignment.BottomStart).padding(side / 14),
                headline((side.value / 7f).sp), maxLines = 4, overflow = TextOverflow.Ellipsis)
        }
        Spacer(Modifier.height(8.dp))
        BasicText(line, style = pixel(12.sp, Ink.mid), maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

// Play or shuffle [songs]. [source] names where they come from ("artist:<id>"); playing takes no
// account of it.
@Composable
fun PlayBar(modifier: Modifier, songs: List<Song>, source: String) {
    Row(modifier, horizontalArrangement = Arrangement.spacedBy(26.dp), verticalAlignment = Alignment.CenterVertically) {
        val lit = if (songs.isEmpty()) Ink.dim else Ink.ink
        Word("PLAY", headline(22.sp, lit), touch = 8.dp) { if (songs.isNotEmpty()) Player.play(songs) }
        Word("SHUFFLE", headline(22.sp, lit), touch = 8.dp) { if (songs.isNotEmpty()) Player.play(songs.shuffled()) }
    }
}

// A named text field: "name > ", what is typed over a dim [hint], and a rule under it. Enter
// runs [onDone].
@Composable
fun Field(label: String, value: String, onChange: (String) -> Unit, hint: String, onDone: () -> Unit) {
    Column(Modifier.fillMaxWidth().padding(bottom = 10.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            BasicText("$label > ", style = pixel(14.sp, Ink.mid))
            Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                if (value.isEmpty()) BasicText(hint, style = pixel(14.sp, Ink.dim))
                BasicTextField(value = value, onValueChange = onChange,
                    modifier = Modifier.fillMaxWidth().typing().onPreviewKeyEvent {
                        if (it.type == KeyEventType.KeyDown && it.key == Key.Enter) { onDone(); true } else false
                    },
                    textStyle = pixel(14.sp), singleLine = true, cursorBrush = SolidColor(Ink.ink))
            }
        }
        Spacer(Modifier.height(8.dp))
        Box(Modifier.fillMaxWidth().height(1.dp).background(Ink.line))
    }
}

// Keys typed while the element has focus are text, not the player's shortcuts.
fun Modifier.typing(): Modifier = composed {
    DisposableEffect(Unit) { onDispose { Typing.on = false } }
    onFocusChanged { Typing.on = it.isFocused }
}

// A word that opens its rows under it: the word lit while [armed], at [size], in the headline
// face when [bold]; [trailing] is drawn after it. A row picked runs its pick and the rows close.
@Composable
fun DropWord(
    label: String,
    armed: Boolean,
    items: List<DropRow>,
    size: TextUnit = 14.sp,
    bold: Boolean = false,
    trailing: (@Composable () -> Unit)? = null,
) {
    var at by remember { mutableStateOf<Offset?>(null) }
    val high = remember { intArrayOf(0) }
    Box {
        Row(Modifier.onSizeChanged { high[0] = it.height }, verticalAlignment = Alignment.CenterVertically) {
            val colour = if (armed) Ink.ink else Ink.mid
            Word(label, if (bold) headline(size, colour) else pixel(size, colour), touch = 8.dp) { at = Offset(0f, high[0].toFloat()) }
            Sprite(TUCK, colour, 1.dp, Modifier.padding(start = 4.dp))
            trailing?.invoke()
        }
        at?.let { point ->
            val vis = remember { MutableTransitionState(false).apply { targetState = true } }
            MenuPopup(point, vis, { at = null }) {
                items.forEachIndexed { i, r ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        MenuWord(r.word, if (r.lit) Ink.ink else Ink.mid, Ink.ink, i, Modifier) { r.pick(); closeMenu(vis) }
                        r.count?.let { BasicText("  $it", style = pixel(12.sp, Ink.dim)) }
                        r.beside?.invoke()
                    }
                }
            }
        }
    }
}

// Mono words in the pixel face at [size] sp, bold where asked.
@Composable
fun InkMono(text: String, color: Color, size: Int, bold: Boolean = false) {
    BasicText(text, style = pixel(size.sp, color).let { if (bold) it.copy(fontWeight = FontWeight.Bold) else it }, maxLines = 1)
}

// A line-drawn mark: [paths] on a square view box [viewBoxSize] units wide, filled with [fill]
// and stroked [strokeWidthDp] wide.
class Glyph(val viewBoxSize: Float, val fill: Color, val strokeWidthDp: Float, val paths: List<Path>)

// A path drawn in view-box units, as a vector file gives it.
fun xmlPath(draw: Path.() -> Unit): Path = Path().apply(draw)
