/*
 * Draws a desktop video pane: the current video frame or a fallback still image, with a fading
 * overlay that holds a seek line, play or pause, the elapsed and total time, an optional next
 * button and a full-screen toggle. VideoSurface polls the Video for its position and length and
 * passes them to SeekLine. Every user action goes back out through the callbacks, and this code
 * never changes playback itself. Pointer moves, hover and the paused flag decide whether the
 * overlay and cursor show; a tap toggles play and a double tap toggles full screen.
 */
package app.ink.music

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.onPointerEvent
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.awt.Point
import java.awt.Toolkit
import java.awt.image.BufferedImage
import java.util.Locale
import kotlinx.coroutines.delay

/**
 * Minutes never wrap into hours, so 3725000 ms gives 62 minutes and 5 seconds, shown as 62:05.
 */
private fun time(ms: Long): String = "%d:%02d".format(Locale.US, ms / 60000, (ms / 1000) % 60)

// the progress line; a tap seeks to that point
@Composable
private fun SeekLine(at: Long, length: Long, accent: Color, onSeek: (Long) -> Unit) {
    // A zero or negative length gives an empty bar rather than a division by zero. For example, at
    // 30000 of 120000 gives a quarter-width fill.
    val fraction = if (length > 0) (at.toFloat() / length).coerceIn(0f, 1f) else 0f
    Box(Modifier.fillMaxWidth().height(4.dp).background(Ink.rule)
        .pointerInput(length) {
            // The key is length, so the detector restarts with the new length instead of seeking
            // against a stale one. A tap at x 150 on a 600 px line with length 240000 seeks to
            // 60000. coerceAtLeast(1) guards a zero width.
            if (length > 0) detectTapGestures { p -> onSeek((p.x / size.width.coerceAtLeast(1) * length).toLong()) }
        }) {
        if (fraction > 0f) Box(Modifier.fillMaxWidth(fraction).height(4.dp).background(accent))
    }
}

@OptIn(ExperimentalComposeUiApi::class)
@Composable
private fun VideoSurface(
    video: Video?,
    still: ImageBitmap?,
    said: String,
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
    onNext: (() -> Unit)?
) {
    // This is null while there is no video or while the video has not yet produced a frame.
    val picture = video?.frame?.collectAsState()?.value
    val ready = video != null
    // Keying on video resets the clock to zero for each new video, so the previous video's
    // position never shows on the next one.
    var at by remember(video) { mutableLongStateOf(0L) }
    var length by remember(video) { mutableLongStateOf(0L) }
    // the player's clock is polled, not pushed
    LaunchedEffect(video) {
        // A change of video cancels this loop and starts a new one. A null video leaves the clock
        // at zero and is never polled.
        val v = video ?: return@LaunchedEffect
        while (true) {
            at = v.at()
            length = v.length()
            delay(250)
        }
    }
    // Each new timestamp is a fresh key for the sleep effect below, which restarts its countdown.
    var moved by remember { mutableLongStateOf(System.currentTimeMillis()) }
    var last by remember { mutableStateOf(Offset.Unspecified) }
    var over by remember { mutableStateOf(false) }
    var awake by remember { mutableStateOf(true) }
    // any movement wakes the controls; while playing they fall asleep again after a while
    LaunchedEffect(moved, over, paused) {
        awake = true
        if (!paused) {
            // Any change to moved, over or paused cancels this delay before it ends, so the
            // controls stay awake while the pointer keeps moving.
            delay(2500)
            awake = false
        }
    }
    // && binds tighter than ||, so paused or having no video shows the controls whatever the hover
    // state is. Otherwise they need to be awake and either hovered or in full screen.
    val shown = awake && (over || full) || paused || !ready
    val fade by animateFloatAsState(
        if (shown) 1f else 0f, animationSpec = tween(if (shown) 150 else 600), label = "controls")
    Box(
        modifier
            .onPointerEvent(PointerEventType.Move) { event ->
                val p = event.changes.first().position
                // An event that repeats the last position does not restart the sleep timer.
                if (p != last) {
                    last = p
                    moved = System.currentTimeMillis()
                    // Moving also marks the pane as hovered, even without an Enter event before
                    // it.
                    over = true
                }
            }
            .onPointerEvent(PointerEventType.Enter) { over = true }
            .onPointerEvent(PointerEventType.Exit) { over = false }
            // with the controls hidden the cursor hides too: a blank 1x1 image
            .then(
                if (!shown && ready) Modifier.pointerHoverIcon(
                    PointerIcon(
                        Toolkit.getDefaultToolkit().createCustomCursor(
                            BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB), Point(0, 0), "none")))
                else Modifier)
            .pointerInput(ready) {
                // Because onDoubleTap is given, detectTapGestures holds back a single tap until
                // the double-tap window has passed before it calls onToggle.
                if (ready) detectTapGestures(onDoubleTap = { onFull() }, onTap = { onToggle() })
            }
    ) {
        // A live frame always wins over the still. The still is drawn only until the first frame
        // arrives, or when there is no video at all.
        if (picture != null) {
            Image(picture, null, Modifier.fillMaxSize(), contentScale = fit)
        } else if (still != null) {
            Image(still, null, Modifier.fillMaxSize(), contentScale = fit)
        }
        if (picture == null) {
            // The said text overlays the still, or the empty pane, whenever no frame is available.
            BasicText(said, Modifier.align(Alignment.TopStart).padding(16.dp), style = pixel(12.sp, Ink.ink))
        }
        if (ready) {
            Column(
                Modifier.align(Alignment.BottomStart).fillMaxWidth()
                    .graphicsLayer { alpha = fade }
                    .background(
                        Brush.verticalGradient(
                            listOf(Color.Transparent, Color.Black.copy(alpha = 0.55f), Color.Black.copy(alpha = 0.85f))))
                    .padding(
                        start = if (full) 40.dp else 18.dp,
                        top = if (full) 80.dp else 48.dp,
                        end = if (full) 40.dp else 18.dp,
                        bottom = if (full) 32.dp else 14.dp)
            ) {
                // Full screen adds the title and artist above the seek line and uses the larger
                // paddings set above.
                if (full) {
                    BasicText(
                        title.uppercase(Locale.ROOT), style = headline(44.sp),
                        overflow = TextOverflow.Ellipsis, maxLines = 1)
                    BasicText(artist.lowercase(Locale.ROOT), style = pixel(14.sp, Ink.mid))
                    Spacer(Modifier.height(18.dp))
                }
                SeekLine(at, length, accent, onSeek)
                Spacer(Modifier.height(10.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Pixel(
                        if (paused) PLAY else PAUSE, if (paused) "play" else "pause", Ink.ink,
                        size = if (full) 3.dp else 2.dp, onClick = onToggle)
                    Spacer(Modifier.width(22.dp))
                    // A dash stands in for the total until the player reports a positive length.
                    BasicText(
                        time(at) + " / " + (if (length > 0L) time(length) else "\u2013"),
                        style = pixel(12.sp, Ink.mid))
                    Spacer(Modifier.weight(1f))
                    // The next button and its spacer appear only when a callback is supplied.
                    onNext?.let {
                        Pixel(NEXT, "next video", Ink.ink, size = if (full) 3.dp else 2.dp, onClick = it)
                        Spacer(Modifier.width(22.dp))
                    }
                    Pixel(
                        if (full) UNFULL else FULL, if (full) "leave full screen" else "full screen", Ink.ink,
                        size = if (full) 3.dp else 2.dp, onClick = onFull)
                }
            }
        }
    }
}
