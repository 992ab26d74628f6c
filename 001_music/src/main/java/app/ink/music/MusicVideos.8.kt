/*
 * Helpers for the music video shelf and watch page: list items keyed by clip id, a box that shows
 * a frame or a name cover, and disposable effects that connect the current video to the shared
 * Watching hooks. Each effect sets lambdas or values on Watching when it runs and resets them on
 * dispose, so the hooks act on the video that is currently composed.
 */
package app.ink.music

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.window.FrameWindowScope

private fun clipKey(it: MusicVideos.Clip): String {
    return it.id
}

/** Lists the clips on the shelf, keyed by their id. */
private fun LazyListScope.addClipItems(
    clips: List<MusicVideos.Clip>,
    open: (Page) -> Unit,
    each: Dp,
) {
    // Keying by clip id lets the list keep each item's state when clips move, so ids must be
    // unique within the list.
    return items(clips.size, key = { clipKey(clips[it]) }) { index ->
        newVideosItemContent(clips[index], open, clips, each)
    }
}

/** Shows the clip's frame cropped to fill the box, or a name cover while there is no frame. */
@Composable
private fun BoxWithConstraintsScope.videoFrameContent(
    c: MusicVideos.Clip,
    f: State<MusicVideos.Frame?>,
) {
    val frame = f.value?.image
    // The frame is null until one has been produced, and the cover is then sized to the box's
    // width.
    if (frame != null) {
        return Image(
            bitmap = frame,
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop
        )
    } else {
        return NameCover(title = c.title, size = maxWidth)
    }
}

private fun clipTitleArtist(it: MusicVideos.Clip): kotlin.Pair<String, String> {
    return it.title to it.artist
}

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
private fun androidx.compose.runtime.DisposableEffectScope.pauseEffect(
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
private fun androidx.compose.runtime.DisposableEffectScope.seekEffect(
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

private fun androidx.compose.runtime.DisposableEffectScope.closeEffect():
    androidx.compose.runtime.DisposableEffectResult {
    // Only the pause toggle is cleared here; pauseEffect sets it.
    return onDispose { Watching.toggle = {} }
}

/** For a clip of the live sets, publishes its id and stream and the video's position to [Watching]. */
private fun androidx.compose.runtime.DisposableEffectScope.resumeEffect(
    video: Video?,
    c: MusicVideos.Clip,
    stream: State<kotlin.Pair<kotlin.String, kotlin.String>?>,
): androidx.compose.runtime.DisposableEffectResult {
    // The stream's second value is preferred and the first is the fallback; if both are null,
    // nothing is published.
    val idiom = (stream.value?.second) ?: (stream.value?.first)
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
private fun FrameWindowScope.watchPageContent(
    video: Video?,
    accent: Long,
    c: MusicVideos.Clip,
    next: MusicVideos.Clip,
    frame: State<MusicVideos.Frame?>,
    said: MutableState<Boolean>,
    paused: MutableState<Boolean>,
    full: MutableState<Boolean>,
    open: (Page) -> Unit,
    clips: List<MusicVideos.Clip>,
) {
    // Fit scales the whole picture inside the window, and black shows in any space the picture
    // leaves.
    return WatchPagePicture(video = video, accent = accent, c = c, next = next, frame = frame, said = said, paused = paused, full = full, open = open, clips = clips, modifier = Modifier.fillMaxSize().background(Color.Black), contentScale = ContentScale.Fit)
}
