/*
 * Thin getter and setter pairs wrap the Compose state holders behind a watch page, a video player
 * and a seek bar, so every read and write of those values goes through one named function.
 * WatchPagePicture reads the watch state through these getters and passes plain values to
 * VideoSurface. It also builds remembered callbacks that write back into the same holders or leave
 * for the next clip. The state is owned by the caller and shared by reference, so a setter call
 * changes what every reader sees.
 */
package app.ink.music

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale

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
    video: Video,
    accent: Color,
    clip: MusicVideos.Clip,
    next: MusicVideos.Clip?,
    frame: State<MusicVideos.Frame?>,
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
        self = video,
        frame = getWatchFrame(frame)?.image,
        said = getWatchSaid(said),
        accent = accent,
        paused = getWatchPaused(paused),
        full = getWatchFull(full),
        title = clip.title,
        artist = clip.artist,
        fit = fit,
        grow = grow,
        toggle = remember { { Watching.toggle?.invoke() } },
        seek = remember(video) { { ms: Long -> seekWatchPicture(video, ms) } },
        flip = remember { { setWatchFull(full, !getWatchFull(full)) } },
        // Leaving this page and opening the next clip in its place.
        next = next?.let { cut -> remember(start, cut, all) {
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
