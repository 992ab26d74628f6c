/*
 * Builds the app's text styles and a few drawing and motion helpers on top of Compose. `headline`
 * and `pixel` turn a requested size into a `TextStyle`, routing sp sizes through `settable` or
 * `readable` so they stay finite and legible. `WholeWords` and `FadeText` are text composables:
 * the first shrinks its style until the widest word fits, and the second redraws each word clipped
 * and coloured by its own fade progress. `arrive`, `slideToPlace` and `fadeUp` keep per-element
 * state in remembered objects that their placement or draw lambdas read. `Sprite` paints grids
 * such as `LOCK` and `UNLOCK` cell by cell.
 */
package app.ink.music

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.layout.onPlaced
import androidx.compose.ui.layout.positionInParent
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.platform.Font
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.LineHeightStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

// The typefaces the app is set in, and the styles the screens build their type from.

// Archivo Black, the headline face; Hand.headline replaces it when set.
val Archivo = FontFamily(font("archivo_black"))

// Silkscreen, the pixel face for small text.
val Pixel = FontFamily(font("silkscreen"))

// Read a bundled font from the classpath.
private fun font(name: String): Font =
    Ink::class.java.getResourceAsStream("/$name.ttf")!!
        .use { it.readBytes() }
        .let { Font(name, it) }

// Headlines run tight: letters set close and the line height inside the glyph box.
// Hand.headline swaps the face when set.
private val tight = LineHeightStyle(LineHeightStyle.Alignment.Center, LineHeightStyle.Trim.Both)

/**
 * The size goes through `settable`, so 0.5.sp becomes 1.sp, and `Hand.headline` is read on every
 * call, so later calls pick up a changed face.
 */
fun headline(size: TextUnit, color: Color = Ink.ink) = TextStyle(
    color = color,
    fontSize = settable(size),
    fontFamily = Hand.headline ?: Archivo,
    letterSpacing = (-0.02).em,
    lineHeight = 0.95.em,
    lineHeightStyle = tight,
)

// Text that breaks only at spaces, never inside a word: when the widest word doesn't
// fit the available width, the whole style shrinks by one factor (no lower than 0.6)
// so that word fits.
@Composable
fun WholeWords(text: String, style: TextStyle, maxLines: Int, modifier: Modifier = Modifier) {
    BoxWithConstraints(modifier) {
        val measurer = rememberTextMeasurer()
        val room = constraints.maxWidth
        // Words are measured on a single unwrapped line and cached per text and style, so a width
        // change alone doesn't re-measure; empty or all-space text gives 0.
        val widest = remember(text, style) {
            text.split(' ', '\n')
                .filter { it.isNotEmpty() }
                .maxOfOrNull { measurer.measure(it, style, softWrap = false, maxLines = 1).size.width } ?: 0
        }
        // For example, 300px of room and a 400px widest word give 0.75, while a 1000px word gives
        // 0.3, raised to 0.6, so that word stays wider than the room.
        val k = if (!constraints.hasBoundedWidth || widest <= room || widest <= 0) 1f
            else (room.toFloat() / widest).coerceIn(0.6f, 1f)
        // Only fontSize is scaled; letter spacing and line height are in em and follow it.
        val settled = if (k < 1f) style.copy(fontSize = style.fontSize * k) else style
        BasicText(
            text = text,
            style = settled,
            overflow = TextOverflow.Ellipsis,
            maxLines = maxLines,
        )
    }
}

// Keeps an sp size finite and within 1..2000sp; other units pass through.
private fun settable(size: TextUnit): TextUnit = when {
    // Em and unspecified sizes come back unchanged.
    !size.isSp -> size
    // NaN has to be caught here because `coerceIn` would pass it through; infinities are clamped
    // to 2000sp below.
    size.value.isNaN() -> 1.sp
    else -> size.value.coerceIn(1f, 2000f).sp
}

// Small-text style: Hand.small when set (at least 12sp), otherwise the pixel face at a
// readable size.
fun pixel(size: TextUnit, color: Color = Ink.ink) = Hand.small?.let {
    // Sizes under 12 become 12sp and all others go through `settable`, with no one-step bump.
    TextStyle(
        color = color,
        fontSize = if (size.value < 12f) 12.sp else settable(size),
        fontFamily = it,
        lineHeight = 1.3.em,
    )
} ?: TextStyle(
    color = color,
    fontSize = readable(size),
    fontFamily = Pixel,
    lineHeight = 1.4.em,
)

// Sizes below 12sp are raised to 12sp, sizes below 14sp are raised by one step.
private fun readable(size: TextUnit): TextUnit = when {
    // For example, 10sp gives 12sp, 12sp gives 13sp, 13sp gives 14sp, and 14sp passes on
    // unchanged.
    size.value < 12f -> 12.sp
    size.value < 14f -> (size.value + 1f).sp
    else -> settable(size)
}

// Wraps an action so it first gives haptic feedback of the given kind.
@Composable
fun felt(kind: HapticFeedbackType = HapticFeedbackType.ContextClick, onClick: () -> Unit): () -> Unit {
    // The haptic handle is read during composition and captured by the returned lambda, so the
    // wrapper must be built inside a composable.
    val buzz = LocalHapticFeedback.current
    return {
        buzz.performHapticFeedback(kind)
        onClick()
    }
}

// Fades the element in while it rises from Motion.drift below, in turn by `order`.
// Changing `key` or the value of `again` runs it again. Does nothing when Moves.less is set.
fun Modifier.arrive(order: Int, key: Any?, again: State<Int>? = null): Modifier = if (Moves.less.value) this
else composed {
    // Converted at the current density; the element starts `drift` pixels low and reaches its
    // place as t goes to 1.
    val drift = with(LocalDensity.current) { Motion.drift.toPx() }
    val t = remember { Animatable(0f) }
    // The effect restarts, cancelling the previous run, when `key` or the `again` State object
    // changes; `arriveAnimation` receives `again` itself.
    LaunchedEffect(key, again) { arriveAnimation(again, t, order) }
    // t is read inside the layer block, so each animation frame updates only the layer, without
    // recomposing.
    graphicsLayer {
        alpha = t.value
        translationY = (1f - t.value) * drift
        // alpha is applied per draw call, without an offscreen layer
        compositingStrategy = CompositingStrategy.ModulateAlpha
    }
}

// How long one word takes to fade in, in milliseconds.
private const val WORD = 150f

// Text whose words fade in one after another when it changes. Leading words shared
// with the previous text stay shown; the rest fade in from `from` (or from transparent)
// to the style's colour.
@Composable
fun FadeText(
    text: String,
    style: TextStyle,
    modifier: Modifier = Modifier,
    maxLines: Int = Int.MAX_VALUE,
    overflow: TextOverflow = TextOverflow.Clip,
    softWrap: Boolean = true,
    from: Color? = null,
) {
    // These are the character ranges of each whitespace-free run, used to clip every word
    // separately.
    val words = remember(text) { Regex("""\S+""").findAll(text).map { it.range }.toList() }
    // the words shared with the previous text are drawn at once; only the rest fade
    val last = remember { arrayOfNulls<String>(1) }
    // This runs before the effect stores the new text, so it compares old and new; "play the song"
    // to "play the album" keeps 2 words and fades 1.
    val kept = remember(text) { sharedWords(last[0], text) }
    val fading = (words.size - kept).coerceAtLeast(0)
    // the stagger between words is at most 50ms and spreads over no more than 550ms
    val gap = if (fading > 1) minOf(50f, 550f / (fading - 1)) else 0f
    // With 3 words, total is 150 + 50 × 2 = 250ms; with none, it stays 150ms.
    val total = WORD + gap * (fading - 1).coerceAtLeast(0)
    val t = remember(text) { Animatable(0f) }
    LaunchedEffect(text) {
        // t counts milliseconds linearly; if text changes mid-fade the effect is cancelled before
        // `last` is updated, so the next comparison uses the older text.
        t.animateTo(total, tween((total).toInt(), easing = LinearEasing))
        last[0] = text
    }
    // `onTextLayout` stores the latest layout here; until the first one arrives, nothing is drawn.
    val laid = remember { arrayOfNulls<TextLayoutResult>(1) }
    val base = style.color
    // horizontal margin around each word's clip, a quarter of the font size
    val density = LocalDensity.current
    // Non-sp sizes fall back to a 16px base for the clip margin.
    val reach = (if (style.fontSize.isSp) with(density) { style.fontSize.toPx() } else 16f) * 0.25f
    BasicText(
        text = text,
        modifier = modifier.drawWithContent {
            val now = t.value
            // Once finished, the text is drawn normally, with no per-word clipping.
            if (now >= total) { drawContent(); return@drawWithContent }
            val l = laid[0] ?: return@drawWithContent
            words.forEachIndexed { i, r ->
                val k = i - kept
                // Word k starts at k × gap ms and is fully in after 150ms, eased; with gap 50,
                // word 2 at 175ms has raw progress (175 − 100) / 150 = 0.5.
                val a = if (k < 0) 1f else Motion.expo.transform(((now - k * gap) / WORD).coerceIn(0f, 1f))
                // Without `from`, an unstarted word is simply not drawn; with `from`, it is drawn
                // in that colour.
                if (a <= 0f && from == null) return@forEachIndexed
                val c = if (from != null) lerp(from, base, a) else base.copy(alpha = base.alpha * a)
                // one clipRect per line the word touches
                val top = l.getLineForOffset(r.first)
                val bottom = l.getLineForOffset(r.last)
                for (line in top..bottom) {
                    val s0 = if (line == top) r.first else l.getLineStart(line)
                    // The `true` flag stops a middle line's segment before its trailing
                    // whitespace.
                    val e0 = if (line == bottom) r.last + 1 else l.getLineEnd(line, true)
                    if (e0 <= s0) continue
                    // Taking min and max keeps the clip correct when right-to-left text puts x1
                    // before x0.
                    val x0 = l.getHorizontalPosition(s0, true)
                    val x1 = l.getHorizontalPosition(e0, true)
                    // The whole layout is drawn in colour c, and the clip limits it to this word;
                    // `reach` keeps glyph overhang from being cut.
                    clipRect(
                        left = minOf(x0, x1) - reach, top = l.getLineTop(line),
                        right = maxOf(x0, x1) + reach, bottom = l.getLineBottom(line),
                    ) { drawText(l, c) }
                }
            }
        },
        style = style,
        onTextLayout = { laid[0] = it },
        overflow = overflow,
        softWrap = softWrap,
        maxLines = maxLines,
    )
}

// How many leading words the two texts share.
private fun sharedWords(old: String?, s: String): Int {
    if (old == null) return 0
    // Splitting on whitespace runs and dropping empties yields the same words as FadeText's `\S+`,
    // so the count lines up with its ranges.
    val a = old.split(Regex("\\s+")).filter { it.isNotEmpty() }
    val b = s.split(Regex("\\s+")).filter { it.isNotEmpty() }
    var n = 0
    // For example, "a b c" against "a x" gives 1.
    while (n < a.size && n < b.size && a[n] == b[n]) n++
    return n
}

// When the element is placed somewhere new in its parent, it is drawn at its old
// position and slides to the new one. While `still` returns true, moves snap instead.
fun Modifier.slideToPlace(still: () -> Boolean = { false }): Modifier = composed {
    val scope = rememberCoroutineScope()
    // NaN marks "never placed", so the first placement doesn't slide.
    val last = remember { floatArrayOf(Float.NaN, Float.NaN) }
    val from = remember { floatArrayOf(0f, 0f) }
    val left = remember { mutableFloatStateOf(0f) }
    // This lets the placement callback see the newest `still` lambda without rebuilding the
    // modifier.
    val held = rememberUpdatedState(still)
    onPlaced { c ->
        val at = c.positionInParent()
        val (wasX, wasY) = last
        last[0] = at.x; last[1] = at.y
        when {
            // While held, the element is shown at its placed spot at once, but `last` is still
            // updated, so the next move starts from there.
            held.value() -> left.floatValue = 0f
            !wasX.isNaN() && !(wasX == at.x && wasY == at.y) -> {
                // a move during an unfinished slide starts from where it is drawn now
                from[0] = wasX - at.x + from[0] * left.floatValue
                from[1] = wasY - at.y + from[1] * left.floatValue
                left.floatValue = 1f
                scope.launch { slideToPlace(left) }
            }
        }
    }.graphicsLayer { translationX = from[0] * left.floatValue; translationY = from[1] * left.floatValue }
}

// Fades the element in once when it enters the composition. Does nothing when
// Moves.less is set.
fun Modifier.fadeUp(): Modifier = if (Moves.less.value) this
else composed {
    // The element starts transparent, and the effect runs once each time it enters the
    // composition.
    val a = remember { Animatable(0f) }
    LaunchedEffect(Unit) { fadeUp(a) }
    graphicsLayer { alpha = a.value }
}

// Draws a pixel sprite: each '#' or 'X' in `rows` is one cell, drawn as a square snapped
// to whole pixels, or as a dot when Hand.dots is set.
@Composable
fun Sprite(rows: List<String>, color: Color, cell: Dp, modifier: Modifier = Modifier) {
    // The width comes from the first row's length and the height from the row count.
    Canvas(modifier.size(cell * rows[0].length, cell * rows.size)) {
        val px = cell.toPx()
        rows.forEachIndexed { y, row ->
            row.forEachIndexed { x, c ->
                if (c == '#' || c == 'X') {
                    if (Hand.dots) {
                        // A radius of 0.45 cell, centred, leaves a small gap between dots.
                        drawCircle(color, px * 0.45f, Offset((x + 0.5f) * px, (y + 0.5f) * px))
                    } else {
                        // Edges are rounded separately, so neighbouring cells share edges exactly;
                        // at 2.5px per cell they span 0..2, 2..5 and 5..8.
                        drawRect(color, Offset(kotlin.math.round(x * px).toFloat(), kotlin.math.round(y * px).toFloat()), Size(kotlin.math.round((x + 1) * px).toFloat() - kotlin.math.round(x * px).toFloat(), kotlin.math.round((y + 1) * px).toFloat() - kotlin.math.round(y * px).toFloat()))
                    }
                }
            }
        }
    }
}

// Closed and open padlock sprites.
val LOCK = listOf(
    ".......",
    "..###..",
    ".#...#.",
    ".#...#.",
    "#######",
    "#######",
    "###.###",
    "###.###",
    "#######",
)
/**
 * The open lock is the same 7 × 9 grid with the shackle raised one row and its left leg gone, so
 * swapping sprites keeps the size.
 */
val UNLOCK = listOf(
    "..###..",
    ".#...#.",
    ".#...#.",
    ".....#.",
    "#######",
    "#######",
    "###.###",
    "###.###",
    "#######",
)
