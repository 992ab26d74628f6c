/*
 * Shows the watch page for one music video clip. It loads the clip's frame and stream, builds a
 * player from the stream, and keeps that player in step with the app's song playback, volume and
 * pause state. A polling loop tracks position and length, and when the clip ends it opens the next
 * clip in the rail. Full-screen state and pause state are mirrored into Watching. The same player
 * and state feed both the page content and the optional full-screen window.
 *
 * Below, the parts it is drawn from: the video pane with its fading controls and seek line
 * (times shown as minutes and seconds), the picture handed to it from the watch state, the
 * disposable effects that connect the video to the shared Watching hooks (each sets them when it
 * runs and resets them on dispose), and the page and full-screen layouts around the picture.
 */
package app.ink.music

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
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
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.onPointerEvent
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.FrameWindowScope
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.WindowPlacement
import androidx.compose.ui.window.rememberWindowState
import java.awt.Point
import java.awt.Toolkit
import java.awt.image.BufferedImage
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext

// Plays one clip: loads its frame and stream, keeps playback in sync with the
// rest of the app, and lays out the page and the optional full-screen window.
@Composable
fun WatchPage(c: MusicVideos.Clip, list: List<MusicVideos.Clip>, open: (Page) -> Unit, onClose: () -> Unit) {
    val clips = MusicVideos.clips.shown { it.title to it.artist }
    // The rail is passed on when the next clip opens, so auto-advance stays within the same list.
    val rail = list.ifEmpty { clips }
    // Starts as null and reloads whenever the clip id changes; until it arrives the accent falls
    // back to Ink.mid.
    val frame by produceState<MusicVideos.Frame?>(null, c.id) { value = MusicVideos.frame(c.id) }
    val accent = frame?.accent ?: Ink.mid
    val status = remember(c.id) { mutableStateOf("finding it") }
    // Loaded off the main thread; the pair is handed to Video as its picture source and its sound
    // source.
    val stream by produceState<Pair<String, String>?>(null, c.id) {
        value = withContext(Dispatchers.IO) { MusicVideos.stream(c.id) }
        if (value == null) status.value = "youtube wouldn't play this one"
    }
    val levelStream by Player.volume.collectAsState()
    // Rebuilt only when the stream changes; a null stream or a failing constructor leaves player
    // null, and a failure also sets the status text.
    val player = remember(stream) {
        stream?.let { pair ->
            runCatching { Video(pair.first, 1280, 720, sound = Video.Sound(pair.second, Player.volume.value.toInt(), Player.deviceNow())) }
                .onFailure { Log.d("watch: $it"); status.value = "it wouldn't start" }.getOrNull()
        }
    }
    // These three are keyed on the player, so a new player starts unpaused at position zero.
    val paused = remember(player) { mutableStateOf(false) }
    val position = remember(player) { mutableLongStateOf(0L) }
    val runtime = remember(player) { mutableLongStateOf(0L) }
    val showing by Player.now.collectAsState()
    // Set once the video is up while no song plays; after that, a song
    // starting pauses the video.
    val stoppedTheSong = remember(player) { mutableStateOf(false) }
    DisposableEffect(player) { clipEffect(player, paused) }
    // A song starting while the video plays pauses the video.
    LaunchedEffect(showing?.playing, player) {
        val here = player ?: return@LaunchedEffect
        val there = showing
        // No song playing, or no song state at all, arms the flag; a later switch to playing then
        // pauses the video once, but only if it isn't already paused.
        if (there?.playing != true) {
            stoppedTheSong.value = true
        } else if (stoppedTheSong.value && !paused.value) {
            paused.value = true
            here.pause(true)
        }
    }
    // The video follows the app's volume.
    LaunchedEffect(levelStream, player) { player?.volume(levelStream) }
    LaunchedEffect(player) {
        val here = player ?: return@LaunchedEffect
        // Polls every 250 ms until the player changes or the page leaves.
        while (isActive) {
            position.value = here.at()
            runtime.value = here.length()
            // Requiring a positive length keeps a clip whose length isn't known yet from counting
            // as ended.
            if (runtime.value > 0 && here.ended()) {
                // If c is missing from the rail, indexOfFirst gives -1, so at + 1 is 0 and the
                // first rail clip opens next; on the last clip nothing opens, and the loop stops
                // either way.
                val at = rail.indexOfFirst { it.id == c.id }
                rail.getOrNull(at + 1)?.let { next -> Nav.back(); open(Page.Watch(next, rail)) }
                break
            }
            delay(250)
        }
    }
    // Whether the video is shown in its own full-screen window.
    val fullscreen = remember { mutableStateOf(false) }
    // Shares the full-screen flag with the rest of the app through Watching.full.
    LaunchedEffect(fullscreen.value) { Watching.full.value = fullscreen.value }
    DisposableEffect(player) { fullscreenEffect(player, fullscreen) }
    DisposableEffect(Unit) { keyEffect() }
    // Keyed on both player and stream, so it reruns when either one changes.
    DisposableEffect(player, stream) { streamEffect(player, c, stream) }
    LaunchedEffect(paused.value) { Watching.paused = paused.value }

    val poster = frame?.image
    // The poster's shape is clamped to 1.2–2.8; a 1000×300 poster gives 3.33, which becomes 2.8,
    // and no poster gives 16:9.
    val ratio = poster?.let { it.width.toFloat() / it.height }?.coerceIn(1.2f, 2.8f) ?: (16f / 9f)
    // The clip after this one in the given list, or in all clips when the list
    // is empty.
    val at = rail.indexOfFirst { it.id == c.id }
    val after = rail.getOrNull(at + 1)

    // Full-screen window: Escape or F leaves it, Space toggles playback, the
    // arrow keys seek ten seconds.
    if (fullscreen.value) Window(onCloseRequest = { fullscreen.value = false }, state = rememberWindowState(placement = WindowPlacement.Fullscreen), title = c.title, onKeyEvent = { k ->
            if (k.type != KeyEventType.KeyDown) false else when (k.key) { Key.Escape, Key.F -> { fullscreen.value = false; true }; Key.Spacebar -> { Watching.toggle?.invoke(); true }; Key.DirectionRight -> { Watching.seekBy?.invoke(10_000L); true }; Key.DirectionLeft -> { Watching.seekBy?.invoke(-10_000L); true }; else -> false }
        }) {
            // The window shares the page's player and state, so both views show the same playback.
            WatchWindowContent(player, accent, c, after, frame, status, paused, fullscreen, open, rail)
        }
    // The page is still composed while the full-screen window is open.
    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Close(onClose)
        BoxWithConstraints(Modifier.fillMaxSize().padding(start = SIDE, top = 12.dp, end = SIDE, bottom = 28.dp)) {
            WatchPageContent(ratio, fullscreen, player, accent, c, after, frame, status, paused, open, rail)
        }
    }
}

/**
 * Minutes never wrap into hours, so 3725000 ms gives 62 minutes and 5 seconds, shown as 62:05.
 */
private fun time(ms: Long): String = "%d:%02d".format(Locale.US, ms / 60000, (ms / 1000) % 60)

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
            .pointerInput(length, onSeek) {
                // A drag seeks only once it ends, to the last fraction times length (0.5 × 120000
                // = 60000 ms); a cancelled drag seeks nowhere, while a tap seeks at once.
                detectDragGestures(
                    onDragStart = { dragging = (it.x / size.width).coerceIn(0f, 1f) },
                    onDrag = { c, _ -> dragging = (c.position.x / size.width).coerceIn(0f, 1f) },
                    onDragEnd = { dragging?.let { onSeek((it * length).toLong()) }; dragging = null },
                    onDragCancel = { dragging = null },
                )
            }
            .pointerInput(length, onSeek) { detectTapGestures { onSeek((it.x / size.width * length).toLong()) } },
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
                        cell = if (full) 3.dp else 2.dp, onClick = onToggle)
                    Spacer(Modifier.width(22.dp))
                    // A dash stands in for the total until the player reports a positive length.
                    BasicText(
                        time(at) + " / " + (if (length > 0L) time(length) else "\u2013"),
                        style = pixel(12.sp, Ink.mid))
                    Spacer(Modifier.weight(1f))
                    // The next button and its spacer appear only when a callback is supplied.
                    onNext?.let {
                        Pixel(NEXT, "next video", Ink.ink, cell = if (full) 3.dp else 2.dp, onClick = it)
                        Spacer(Modifier.width(22.dp))
                    }
                    Pixel(
                        if (full) UNFULL else FULL, if (full) "leave full screen" else "full screen", Ink.ink,
                        cell = if (full) 3.dp else 2.dp, onClick = onFull)
                }
            }
        }
    }
}

/**
 * Reading the value during composition subscribes the caller, so a setter call anywhere triggers
 * recomposition of every composable that read it.
 */
private fun getWatchPaused(paused: MutableState<Boolean>): Boolean = paused.value

private fun setWatchPaused(paused: MutableState<Boolean>, value: Boolean) {
    paused.value = value
}

/**
 * MutableLongState stores a primitive long through longValue, so positions and lengths are not
 * boxed on each write.
 */
private fun getWatchAt(at: MutableLongState): Long = at.longValue

private fun setWatchAt(at: MutableLongState, value: Long) {
    at.longValue = value
}

private fun getWatchLength(length: MutableLongState): Long = length.longValue

private fun setWatchLength(length: MutableLongState, value: Long) {
    length.longValue = value
}

/**
 * Only a getter exists because the holder is a read-only State, and a null value is passed back
 * unchanged.
 */
private fun getWatchNow(now: State<Player.Now?>): Player.Now? = now.value

private fun getWatchHushed(hushed: MutableState<Boolean>): Boolean = hushed.value

private fun setWatchHushed(hushed: MutableState<Boolean>, value: Boolean) {
    hushed.value = value
}

private fun getWatchFull(full: MutableState<Boolean>): Boolean = full.value

private fun setWatchFull(full: MutableState<Boolean>, value: Boolean) {
    full.value = value
}

/**
 * The watch page's picture: the current clip on a video surface, with a jump to the next
 * clip when there is one.
 */
@Composable
private fun WatchPagePicture(
    video: Video?,
    accent: Color,
    clip: MusicVideos.Clip,
    next: MusicVideos.Clip?,
    frame: MusicVideos.Frame?,
    said: MutableState<String>,
    paused: MutableState<Boolean>,
    full: MutableState<Boolean>,
    start: (Page) -> Unit,
    all: List<MusicVideos.Clip>,
    grow: Modifier,
    fit: ContentScale,
) {
    // The toggle lambda is remembered once but looks up Watching.toggle each time it runs, so a
    // later handler is still used, and a null handler makes a tap do nothing. The seek lambda is
    // rebuilt when video changes. When next is null, no jump callback is passed.
    VideoSurface(
        video = video,
        still = frame?.image,
        said = said.value,
        accent = accent,
        paused = getWatchPaused(paused),
        full = getWatchFull(full),
        title = clip.title,
        artist = clip.artist,
        fit = fit,
        modifier = grow,
        onToggle = remember { { Watching.toggle?.invoke(); Unit } },
        onSeek = remember(video) { { ms: Long -> if (video != null) video.seek(ms) } },
        onFull = remember { { setWatchFull(full, !getWatchFull(full)) } },
        // Leaving this page and opening the next clip in its place.
        onNext = next?.let { cut -> remember(start, cut, all) {
            {
                Nav.back()
                start(Page.Watch(cut, all))
            }
        } },
    )
}

private fun getVideoAt(at: MutableLongState): Long = at.longValue

private fun setVideoAt(at: MutableLongState, value: Long) {
    at.longValue = value
}

private fun getVideoLength(length: MutableLongState): Long = length.longValue

private fun setVideoLength(length: MutableLongState, value: Long) {
    length.longValue = value
}

/**
 * These wrappers mirror the watch ones but act on the player's own holders, so the two sets of
 * state never share a value.
 */
private fun getVideoMoved(moved: MutableLongState): Long = moved.longValue

private fun setVideoMoved(moved: MutableLongState, value: Long) {
    moved.longValue = value
}

private fun getVideoLast(last: MutableState<Offset>): Offset = last.value

private fun setVideoLast(last: MutableState<Offset>, value: Offset) {
    last.value = value
}

private fun getVideoOver(over: MutableState<Boolean>): Boolean = over.value

private fun setVideoOver(over: MutableState<Boolean>, value: Boolean) {
    over.value = value
}

private fun getVideoAwake(awake: MutableState<Boolean>): Boolean = awake.value

private fun setVideoAwake(awake: MutableState<Boolean>, value: Boolean) {
    awake.value = value
}

private fun getVideoFade(fade: State<Float>): Float = fade.value

/**
 * Null is a legal value here, and the setters accept it so a caller can clear the position.
 */
private fun getSeekHover(hover: MutableState<Float?>): Float? = hover.value

private fun setSeekHover(hover: MutableState<Float?>, value: Float?) {
    hover.value = value
}

private fun getSeekDragging(dragging: MutableState<Float?>): Float? = dragging.value

private fun setSeekDragging(dragging: MutableState<Float?>, value: Float?) {
    dragging.value = value
}

/**
 * Internal rather than private, so code elsewhere in the module can read the artist's clip list.
 */
internal fun getArtistVideos(videos: State<List<MusicVideos.Clip>>): List<MusicVideos.Clip> = videos.value

/** Clips with the same title and artist count as one new video. */
private fun newVideosKey(clip: MusicVideos.Clip) = clip.title to clip.artist

/** Flips the paused flag and hands the new value to the video. */
private fun watchToggleAction(
    v: app.ink.music.Video,
    paused: androidx.compose.runtime.MutableState<kotlin.Boolean>,
): kotlin.Unit {
    // The flag is flipped first, so the video gets the new value: false becomes true, and the
    // video pauses.
    paused.value = !paused.value
    v.pause(paused.value)
    return Unit
}

/** Stops the player's own playback and lets [Watching] toggle this video's pause. */
private fun androidx.compose.runtime.DisposableEffectScope.clipEffect(
    video: Video?,
    paused: androidx.compose.runtime.MutableState<kotlin.Boolean>,
): androidx.compose.runtime.DisposableEffectResult {
    val v = video
    if (v != null) {
        // Player is toggled only when it reports playing, because toggling a stopped player would
        // start it.
        if (Player.now.value?.playing == true) Player.toggle()
        Watching.toggle = { watchToggleAction(v, paused) }
    }
    // On dispose the video is always paused, whatever the flag says.
    return onDispose { v?.pause(true) }
}

/** Lets [Watching] seek within the video (kept a second short of its end) and switch full screen. */
private fun androidx.compose.runtime.DisposableEffectScope.fullscreenEffect(
    video: Video?,
    full: androidx.compose.runtime.MutableState<kotlin.Boolean>,
): androidx.compose.runtime.DisposableEffectResult {
    // The target is clamped to 0 through length minus 1000; at 5000 of 60000, seeking by -10000
    // gives 0 and by +70000 gives 59000. The lower limit of 0 keeps the range valid for clips
    // shorter than a second.
    Watching.seekBy = { d -> video?.let { timer -> timer.seek((timer.at() + d).coerceIn(0, (timer.length() - 1000).coerceAtLeast(0))) } }
    Watching.setFull = { it: Boolean -> full.value = it }
    return onDispose {
        // Resetting to no-ops stops later calls from reaching a disposed video.
        Watching.seekBy = {}
        Watching.setFull = {}
    }
}

private fun androidx.compose.runtime.DisposableEffectScope.keyEffect():
    androidx.compose.runtime.DisposableEffectResult {
    // Only the pause toggle is cleared here; pauseEffect sets it.
    return onDispose { Watching.toggle = null }
}

/** For a clip of the live sets, publishes its id and stream and the video's position to [Watching]. */
private fun androidx.compose.runtime.DisposableEffectScope.streamEffect(
    video: Video?,
    c: MusicVideos.Clip,
    stream: kotlin.Pair<kotlin.String, kotlin.String>?,
): androidx.compose.runtime.DisposableEffectResult {
    // The stream's second value is preferred and the first is the fallback; if both are null,
    // nothing is published.
    val idiom = (stream?.second) ?: (stream?.first)
    if (video != null && idiom != null && LiveSets.clips.value.any { c2 -> c2.id == c.id }) {
        Watching.at = { video.at() }
        Watching.set.value = c.id to idiom
    }
    return onDispose {
        // The entry is cleared only while it still belongs to this clip, so a newer clip's entry
        // survives.
        if (Watching.set.value?.first == c.id) Watching.set.value = null
    }
}

/** Fills the window with the picture on black, scaled to fit. */
@Composable
private fun FrameWindowScope.WatchWindowContent(
    video: Video?,
    accent: Color,
    c: MusicVideos.Clip,
    next: MusicVideos.Clip?,
    frame: MusicVideos.Frame?,
    said: MutableState<String>,
    paused: MutableState<Boolean>,
    full: MutableState<Boolean>,
    open: (Page) -> Unit,
    clips: List<MusicVideos.Clip>,
) {
    // Fit scales the whole picture inside the window, and black shows in any space the picture
    // leaves.
    return WatchPagePicture(video = video, accent = accent, clip = c, next = next, frame = frame, said = said, paused = paused, full = full, start = open, all = clips, grow = Modifier.fillMaxSize().background(Color.Black), fit = ContentScale.Fit)
}

// Watch page body: the picture (or a placeholder while it plays full screen),
// the clip's title and artist line, the now-playing line and the stop, listen
// and next controls.
@Composable
private fun BoxWithConstraintsScope.WatchPageContent(
    shape: Float, full: MutableState<Boolean>, video: Video?, accent: Color,
    c: MusicVideos.Clip, next: MusicVideos.Clip?, frame: MusicVideos.Frame?,
    said: MutableState<String>, paused: MutableState<Boolean>,
    open: (Page) -> Unit, clips: List<MusicVideos.Clip>,
) {
    // Keep 100.dp below the picture for the details row.
    val w = minOf(maxWidth, (maxHeight - 100.dp) * shape)
    // The column takes whichever is smaller: the full width, or the width at which a picture of
    // ratio shape still leaves 100.dp free. For example, with 400.dp by 300.dp and shape 1.78,
    // (300 − 100) × 1.78 ≈ 356.dp, giving a 356 by 200.dp picture.
    Column(Modifier.width(w).align(Alignment.Center)) {
        // In full screen, a black box of the same ratio stands in for the picture so the rows
        // below keep their place. Tapping its text sets full back to false.
        if (!full.value) WatchPagePicture(
            video, accent, c, next, frame, said, paused, full, open, clips,
            Modifier.fillMaxWidth().aspectRatio(shape).background(Color.Black),
            ContentScale.Crop,
        ) else Box(
            Modifier.fillMaxWidth().aspectRatio(shape).background(Color.Black),
        ) { Word("playing full screen \u00b7 back here", pixel(12.sp, Ink.mid),
            Modifier.align(Alignment.Center), 8.dp, remember { { full.value = false } }) }
        Spacer(Modifier.height(14.dp))
        Row(verticalAlignment = Alignment.Bottom) {
            // The weight gives the text column only the width the controls leave, so the one-line
            // title is cut with an ellipsis instead of pushing them off.
            Column(Modifier.weight(1f)) {
                BasicText(c.title.uppercase(), style = headline(30.sp), maxLines = 1,
                    overflow = TextOverflow.Ellipsis, softWrap = false)
                Spacer(Modifier.height(4.dp))
                Row(verticalAlignment = Alignment.Top) {
                    // Each click lambda is remembered with the values it captures as keys, so it
                    // is rebuilt only when those values change.
                    Word(c.artist.lowercase(), pixel(14.sp), onClick = remember(open, c) {
                        { open(Page.Artist(c.artist)) } })
                    BasicText("  \u00b7  " + MusicVideos.ago(c.at), style = pixel(14.sp, Ink.mid))
                }
                // collectAsState recomposes on each new track. The line shows only when a track is
                // known and Watching.set names this clip's id.
                val tr = SetHeard.now.collectAsState().value
                if (tr != null && Watching.set.value?.first == c.id)
                    TypedLine("now: ${tr.artist.lowercase()} - ${tr.title.lowercase()}",
                        pixel(14.sp), Modifier.padding(top = 6.dp))
            }
            Word("stop", pixel(14.sp, Ink.mid), touch = 8.dp, onClick = remember { { Nav.back() } })
            Spacer(Modifier.size(20.dp))
            // The video's position is read first, or 0L without a video, then the page is left and
            // listening resumes there.
            Word("listen", pixel(14.sp, Ink.mid), touch = 8.dp,
                onClick = remember(video, c) { { val at = video?.at() ?: 0L
                    Nav.back()
                    listenTo(c, at) } })
            if (next != null) {
                Spacer(Modifier.size(20.dp))
                // Pops this page before opening the next clip's watch page with the same clip
                // list.
                Word("next video", pixel(14.sp, Ink.mid), touch = 8.dp,
                    onClick = remember(open, next, clips) { { Nav.back(); open(Page.Watch(next, clips)) } })
            }
        }
    }
}
