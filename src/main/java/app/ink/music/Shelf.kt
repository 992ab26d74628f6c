/*
 * Builds horizontally scrolling rows with square arrow buttons that page the content by 80% of the
 * visible width. The count-based Shelf measures its width, picks a tile size and hands it to the
 * state-based Shelf, which lays out a LazyRow and overlays a back and a forward Turn. Turned does
 * the same for any ScrollableState, with the arrows centered vertically instead. Each click
 * launches an animated scroll in a remembered coroutine scope, and an arrow fades out once its
 * direction has nothing left to reveal.
 */
package app.ink.music

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.ScrollableState
import androidx.compose.foundation.gestures.animateScrollBy
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

/** A horizontal row of tiles. Beside its ends the page-turn arrows appear: a 52dp
    square, "<" or ">", ink-on-black that swaps at hover. Each arrow pages the row by
    80% of its width. Arrows render only where there's something to reveal
    [LazyListState.canScrollBackward]/[canScrollForward]. */
@Composable
fun Shelf(
    modifier: Modifier = Modifier,
    gap: Dp = 20.dp,
    verticalAlignment: Alignment.Vertical = Alignment.Top,
    cover: Float = 1f,
    state: LazyListState = rememberLazyListState(),
    content: LazyListScope.() -> Unit,
) {
    // The scope outlives single clicks, so the suspending animateScrollBy can run after the click
    // handler returns.
    val scope = rememberCoroutineScope()
    val density = LocalDensity.current
    BoxWithConstraints(modifier) {
        val page = with(density) { (maxWidth * 0.8f).toPx() } // a page is 80% of the visible width
        // The row comes before the arrows so the arrows, as later Box children, draw on top of it.
        LazyRow(
            state = state,
            horizontalArrangement = Arrangement.spacedBy(gap),
            verticalAlignment = verticalAlignment,
            content = content,
        )
        // For a LazyRow an item's size is its width in pixels, so this reads the width of the
        // first visible tile; with no visible item it is 0.
        val visible = state.layoutInfo.visibleItemsInfo.firstOrNull()
        val tile = visible?.size ?: 0
        // Example: a 200px tile with cover 1 gives 100px, minus half the 52dp arrow. With no tile
        // the result is -26dp, which the coercion below clamps to 0, so the arrows sit at the top.
        val arrowTop = with(density) { (tile / cover / 2f).toDp() } - 26.dp // center on the COVER, not the label under it
        // A negative page scrolls toward the start. The row's state supplies canScrollBackward, so
        // the arrow hides once the row is at its first item.
        Turn("<", state.canScrollBackward, modifier = Modifier.align(Alignment.TopStart).offset(y = arrowTop.coerceAtLeast(0.dp)), onClick = {
            scope.launch { state.animateScrollBy(-page, tween(durationMillis = 260, easing = Motion.expo)) }
        })
        Turn(">", state.canScrollForward, modifier = Modifier.align(Alignment.TopEnd).offset(y = arrowTop.coerceAtLeast(0.dp)), onClick = {
            scope.launch { state.animateScrollBy(page, tween(durationMillis = 260, easing = Motion.expo)) }
        })
    }
}

/** The shelf HAS [count] slots, and its WIDTH decides how big each tile is to FILL
    them — floored at the natural [tile] and capped at [most]: few items stand up to
    the cap, many squeeze down to fill the row, and only past the floor does the shelf
    overflow and page. Hands the chosen size to the row [content]. */
@Composable
fun Shelf(
    count: Int, tile: Dp, modifier: Modifier = Modifier, gap: Dp = 20.dp,
    most: Dp = tile * 1.5f, cover: Float = 1f, content: LazyListScope.(Dp) -> Unit,
) {
    BoxWithConstraints(modifier) {
        // Width left after the gaps, split evenly. Example: 400dp, gap 20dp, count 3 gives (400 −
        // 40) / 3 = 120dp. A count of 0 skips the division and falls back to tile.
        val share = if (count > 0) (maxWidth - gap * (count - 1)) / count else tile
        // With tile 100dp and most 150dp, a 120dp share stays at 120dp. With count 10, the share
        // is 22dp, below the floor, so tiles stay at 100dp and the row overflows.
        val size = if (share >= tile) minOf(share, most) else tile
        // The wrapper lambda binds the computed size, so every call of content receives the same
        // tile size.
        Shelf(gap = gap, cover = cover) { content(size) }
    }
}

/** A scrollable AXIS without its row: any [ScrollableState] (a LazyGrid's state too)
    and its content, arrows where it can reveal. The arrows sit centered at the
    start and end edges. */
@Composable
fun Turned(state: ScrollableState, modifier: Modifier = Modifier, content: @Composable () -> Unit) {
    val scope = rememberCoroutineScope()
    val density = LocalDensity.current
    BoxWithConstraints(modifier) {
        val page = with(density) { (maxWidth * 0.8f).toPx() }
        // Content is composed first so the arrows overlay it.
        content()
        Turn("<", state.canScrollBackward, Modifier.align(Alignment.CenterStart), onClick = {
            scope.launch { state.animateScrollBy(-page, tween(durationMillis = 260, easing = Motion.expo)) }
        })
        Turn(">", state.canScrollForward, Modifier.align(Alignment.CenterEnd), onClick = {
            scope.launch { state.animateScrollBy(page, tween(durationMillis = 260, easing = Motion.expo)) }
        })
    }
}

/** The arrow: black fill with an ink letter; hovering SWAPS them. Fades in and out
    with [shown]. */
@Composable
private fun Turn(word: String, shown: Boolean, modifier: Modifier, onClick: () -> Unit) {
    // The caller's modifier goes on the AnimatedVisibility, so alignment and offset position the
    // arrow whether it is fading in or out.
    AnimatedVisibility(
        visible = shown, modifier = modifier,
        enter = fadeIn(tween(150)), exit = fadeOut(tween(140)),
    ) {
        // A single source feeds both hoverable and clickable. With the indication set to null
        // there is no ripple, so the color swap is the only hover feedback.
        val hover = remember { MutableInteractionSource() }
        val hovered by hover.collectIsHoveredAsState()
        // The fill and the letter animate toward opposite colors, so they trade places over 150ms.
        val fill by animateColorAsState(if (hovered) Ink.ink else Ink.black, tween(150), label = "turn")
        val letter by animateColorAsState(if (hovered) Ink.black else Ink.ink, tween(150), label = "word")
        Box(
            modifier = Modifier.size(52.dp).background(fill).hoverable(hover).clickable(interactionSource = hover, indication = null, onClick = felt(onClick = onClick)),
            contentAlignment = Alignment.Center,
        ) { BasicText(word, style = pixel(22.sp, letter)) }
    }
}
