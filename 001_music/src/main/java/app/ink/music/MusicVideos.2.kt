/*
 * Renders a headed shelf of music video clips from MusicVideos, after dropping blocked ones, with
 * each tile showing a frame that loads asynchronously per clip. Tapping a tile first calls
 * MusicVideos.door, and only when that returns false does it open a Result page whose Delivery
 * passes the clip and a destination to a watch call.
 */
package app.ink.music

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

@Composable fun NewVideos(open: (Page) -> Unit) {
    val raw = MusicVideos.clips
    // Key used to filter out blocked clips.
    val keyOf = remember { { c: MusicVideos.Clip -> c.artist to c.title } }
    val clips = shown(raw, keyOf)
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
            count = clips.size, itemWidth = 300.dp,
            aspect = 16f / 9f,
            content = remember(clips, open) {
                { scope: LazyListScope, each: Dp ->
                    scope.items(
                        count = clips.size, key = { i -> clips[i].id },
                    ) { i ->
                        val clip = clips[i]
                        Box(Modifier.width(each)) {
                            // Indication is null, so taps show no visual feedback; each tile
                            // remembers its own interaction source.
                            Box(Modifier.clickable(
                                interactionSource = remember {
                                    MutableInteractionSource()
                                }, indication = null, onClick = {
                                    if (!MusicVideos.door(context = ctx(),
                                            c = clip)) {
                                        // For artist "A" and title "B" this gives "A: B", used as
                                        // both the page title and the Entity name.
                                        val name = clip.artist + ": " + clip.title
                                        open(Page.Result(name, clip.artist,
                                            Delivery(
                                                Entity(name, clip.artist)) { dest ->
                                                yt.MusicVideo.live.watch(
                                                    c = clip, side = dest)
                                            }))
                                    }
                                })) { VideoFrame(clip, Modifier) }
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
    val f by produceState<MusicVideos.Frame?>(null, c.id) {
        value = MusicVideos.frame(c.id)
    }
    BoxWithConstraints(modifier) {
        videoFrameContent(c, f, this)
    }
}
