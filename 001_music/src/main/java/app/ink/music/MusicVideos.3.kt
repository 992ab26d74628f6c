/*
 * Shows the watch page for one music video clip. It loads the clip's frame and stream, builds a
 * player from the stream, and keeps that player in step with the app's song playback, volume and
 * pause state. A polling loop tracks position and length, and when the clip ends it opens the next
 * clip in the rail. Full-screen state and pause state are mirrored into Watching. The same player
 * and state feed both the page content and the optional full-screen window.
 */
package app.ink.music

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.WindowPlacement
import androidx.compose.ui.window.rememberWindowState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext

// Plays one clip: loads its frame and stream, keeps playback in sync with the
// rest of the app, and lays out the page and the optional full-screen window.
@Composable
fun WatchPage(c: MusicVideos.Clip, list: List<MusicVideos.Clip>, open: (Page) -> Unit, onClose: () -> Unit) {
    val clips = shown(MusicVideos.clips) { it }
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
        value = withContext(Dispatchers.IO) { loadStream(c) }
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
    LaunchedEffect(paused.value) { Watching.setPaused(paused.value) }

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
            WatchWindowContent(player, accent, c, after, frame, status.value, paused.value, fullscreen.value, open, rail)
        }
    // The page is still composed while the full-screen window is open.
    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Close(onClose)
        BoxWithConstraints(Modifier.fillMaxSize().padding(start = SIDE, top = 12.dp, end = SIDE, bottom = 28.dp)) {
            WatchPageContent(ratio, fullscreen.value, player, accent, c, after, frame, status.value, paused.value, open, rail)
        }
    }
}
