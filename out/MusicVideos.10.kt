/*
 * Compose UI for music videos: a surface that fades an overlay in while the pointer is over it or
 * playback is paused, a slim seek bar that maps pointer x to a fraction of the clip length, an
 * artist shelf of video cards, and a watch page showing the picture at full size. Seeking always
 * resolves to a millisecond value passed to an onSeek callback, which the watch page forwards to
 * the current video host.
 */
package app.ink.music

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.onPointerEvent
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Wraps the picture in a Box that listens for pointer Move, Enter and Exit events and drives the
 * overlay's alpha from them.
 */
@OptIn(ExperimentalComposeUiApi::class)
@Composable
private fun VideoSurface(
    video: Video?,
    still: ImageBitmap?,
    said: String?,
    accent: Color,
    paused: Boolean,
    full: Boolean,
    title: String,
    artist: String,
    fit: ContentScale,
    modifier: Modifier,
    onToggle: () -> Unit,
    onSeek: (Long) -> Unit,
    onFull: () -> Unit,
    onNext: () -> Unit,
) {
    // Wall-clock milliseconds of the last move past the threshold; 0 means no such move yet.
    var moved by remember { mutableLongStateOf(0L) }
    // Starts Unspecified so the very first move always counts as activity.
    var last by remember { mutableStateOf(Offset.Unspecified) }
    var over by remember { mutableStateOf(false) }
    // Animates between 0 and 1; while paused the overlay stays fully shown even after the pointer
    // leaves.
    val fade by animateFloatAsState(if (over || paused) 1f else 0f)
    Box(
        modifier
            .onPointerEvent(PointerEventType.Move) { e ->
                val p = e.changes.first().position
                // Only a move of more than 2px counts as pointer activity.
                if (last == Offset.Unspecified || (p - last).getDistance() > 2f) {
                    last = p
                    moved = System.currentTimeMillis()
                }
                // Set on every move, including jitter under the threshold, so the overlay stays up
                // while the pointer sits inside.
                over = true
            }
            .onPointerEvent(PointerEventType.Enter) { over = true }
            .onPointerEvent(PointerEventType.Exit) { over = false }
    ) {
        // Layer sized to the parent whose alpha follows fade.
        Box(Modifier.matchParentSize().graphicsLayer { alpha = fade })
    }
}

/** Slim seek bar: track, progress, and a 10dp knob on hover; tap or drag to seek with a floating time tooltip. */
@OptIn(ExperimentalComposeUiApi::class)
@Composable
private fun SeekLine(at: Long, length: Long, accent: Color, onSeek: (Long) -> Unit) {
    // Pointer x as a 0..1 fraction of the bar width, or null when the pointer is outside.
    var hover by remember { mutableStateOf<Float?>(null) }
    // Non-null only mid-drag; it overrides the played position so the bar follows the pointer.
    var dragging by remember { mutableStateOf<Float?>(null) }
    // For example, at 30000 of 120000 ms this is 0.25; a length of 0 yields 0 to avoid dividing by
    // zero.
    val shownAt = dragging ?: if (length > 0) at.toFloat() / length else 0f
    val len by rememberUpdatedState(length)
    val seek by rememberUpdatedState(onSeek)
    BoxWithConstraints(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 10.dp)
            .height(30.dp)
            .pointerHoverIcon(PointerIcon.Crosshair)
            .onPointerEvent(PointerEventType.Move) {
                // For example, x = 150 px on a 300 px bar gives 0.5; positions past either edge
                // clamp to 0 or 1.
                hover = (it.changes.first().position.x / size.width).coerceIn(0f, 1f)
            }
            .onPointerEvent(PointerEventType.Exit) { hover = null }
            .pointerInput(Unit) {
                // A drag seeks only once it ends, to the last fraction times length (0.5 × 120000
                // = 60000 ms); a cancelled drag seeks nowhere, while a tap seeks at once.
                detectDragGestures(
                    onDragStart = { dragging = (it.x / size.width).coerceIn(0f, 1f) },
                    onDrag = { c, _ -> dragging = (c.position.x / size.width).coerceIn(0f, 1f) },
                    onDragEnd = { dragging?.let { seek((it * len).toLong()) }; dragging = null },
                    onDragCancel = { dragging = null },
                )
            }
            .pointerInput(Unit) { detectTapGestures { seek((it.x / size.width * len).toLong()) } },
        contentAlignment = Alignment.CenterStart
    ) {
        // The bar thickens from 2dp to 4dp while hovered or dragged.
        val thick = if (hover != null || dragging != null) 4.dp else 2.dp
        Box(Modifier.fillMaxWidth().height(thick).background(Color.White.copy(alpha = 0.25f)))
        Box(Modifier.fillMaxWidth(shownAt).height(thick).background(accent))
        if (hover != null || dragging != null)
            // Shifts the 10dp knob left by half its width so it centres on the progress point,
            // clamped so it never starts before the left edge.
            Box(Modifier.padding(start = (maxWidth * shownAt - 5.dp).coerceAtLeast(0.dp)).size(10.dp).background(accent))
        // The tooltip follows the drag first, then the hover, and is hidden when the length is
        // unknown.
        val h = dragging ?: hover
        if (h != null && length > 0)
            // Placed 14dp left of the pointer and kept within 0 to maxWidth − 40dp, so on a 300dp
            // bar with h = 0.99 it sits at 260dp, not 283dp.
            BasicText(
                time((h * length).toLong()), Modifier
                    .padding(start = (maxWidth * h - 14.dp).coerceIn(0.dp, maxWidth - 40.dp))
                    .offset(y = (-18).dp), pixel(11.sp, Ink.ink)
            )
    }
}

/** The artist's music videos as a shelf. */
@Composable
fun ArtistVideos(name: String, browseId: String, open: (Page) -> Unit) {
    // Renders nothing when no shelf is returned; otherwise the list is read through the state
    // delegate below.
    val shelf = MusicVideos.artistShelf(name, browseId) ?: return
    val videos by shelf
    if (videos.isEmpty()) return
    VerticalShelf("Music videos") {
        Shelf {
            // Keyed by clip id so cards keep their identity across updates; tapping one opens that
            // clip's page.
            items(videos, key = { it.id }) { c -> VideoCard(c) { open(c.page) } }
        }
    }
}

/**
 * Takes the video host from LocalVideoHost, which may be null, in which case seeking does nothing.
 */
@Composable
private fun WatchPage(c: MusicVideos.Clip, list: List<MusicVideos.Clip>, open: (Page) -> Unit, onClose: () -> Unit) {
    val video = LocalVideoHost.current

    // Fixes the surface to no still, no caption, ink accent, not paused, not full, and Fit
    // scaling; only seeking reaches the video.
    @Composable
    fun Picture(modifier: Modifier) {
        VideoSurface(
            video, null, null, Ink.ink, false, false, c.title, c.artist, ContentScale.Fit, modifier,
            onToggle = {}, onSeek = { ms -> video?.seek(ms) }, onFull = {}, onNext = {},
        )
    }

    Picture(Modifier.fillMaxSize())
}
