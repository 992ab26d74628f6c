/*
 * Renders a headed shelf of music video clips from MusicVideos, after dropping blocked ones, with
 * each tile showing a frame that loads asynchronously per clip. Tapping a tile opens the clip's
 * watch page with the shelf's clips; its menu offers watch, listen, copy link and block artist.
 * Below: list items keyed by clip id, and the box that shows a frame or a name cover.
 */
package app.ink.music

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

@Composable fun NewVideos(open: (Page) -> Unit) {
    val raw = MusicVideos.clips
    // Key used to filter out blocked clips.
    val keyOf = remember { { c: MusicVideos.Clip -> c.artist to c.title } }
    val clips = raw.shown(keyOf)
    // The effect is keyed on Unit, so it runs once per entry into composition; it sits before the
    // empty check so start is called even while no clips exist.
    run { LaunchedEffect(Unit) { MusicVideos.start() } }
    // With no clips, not even the section header is drawn.
    if (clips.isEmpty()) return
    Column(verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start) {
        Section("NEW VIDEOS", "from the artists you play")
        // The content lambda is remembered on clips and open, so it is rebuilt only when either
        // changes.
        Shelf(
            count = clips.size, tile = 300.dp,
            cover = 16f / 9f,
            content = remember(clips, open) {
                { scope: LazyListScope, each: Dp ->
                    scope.items(
                        count = clips.size, key = { i -> clips[i].id },
                    ) { i ->
                        val clip = clips[i]
                        WithMenu(NewVideosMenu(open, clip, clips)) {
                        Box(Modifier.width(each)) {
                            // Indication is null, so taps show no visual feedback; each tile
                            // remembers its own interaction source.
                            Box(Modifier.clickable(
                                interactionSource = remember {
                                    MutableInteractionSource()
                                }, indication = null, onClick = {
                                    open(Page.Watch(clip, clips))
                                })) { VideoFrame(clip, Modifier) }
                        }
                        }
                    }
                }
            },
        )
    }
}

@Composable fun VideoFrame(c: MusicVideos.Clip, modifier: Modifier) {
    // The value starts as null and the loader restarts whenever c.id changes, so videoFrameContent
    // must handle a null frame.
    val f = produceState<MusicVideos.Frame?>(null, c.id) {
        value = MusicVideos.frame(c.id)
    }
    BoxWithConstraints(modifier) {
        videoFrameContent(c, f)
    }
}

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
        NewVideoItem(each, open, clips[index], clips)()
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
        return NameCover(c.title, maxWidth)
    }
}

private fun clipTitleArtist(it: MusicVideos.Clip): kotlin.Pair<String, String> {
    return it.title to it.artist
}
