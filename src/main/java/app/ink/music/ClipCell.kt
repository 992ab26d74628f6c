/*
 * Draws a 300 dp wide clip cell: a 16:9 frame, an 8 dp gap, then title and age text. A click opens
 * the watch page for this clip with the current video list.
 */
package app.ink.music

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// One video cell in the artist videos wall; clicking it watches the clip.
private class ClipCell(
    private val open: (Page) -> Unit,
    private val clip: MusicVideos.Clip,
    private val videos: State<List<MusicVideos.Clip>>,
) {
    @Composable
    fun Content() {
        val sources = remember { MutableInteractionSource() }
        // Rebuilt only when open, clip or videos change; videos.value is read at click time, not
        // when the lambda is remembered.
        val run = remember(open, clip, videos) {
            { open(Page.Watch(clip, videos.value)) }
        }
        // With a null indication the click shows no ripple, and the remembered source keeps one
        // interaction state across recompositions.
        Column(
            Modifier
                .width(300.dp)
                .clickable(sources, null, onClick = felt(onClick = run)),
        ) {
            VideoFrame(clip, Modifier.fillMaxWidth().aspectRatio(16f / 9f))
            Spacer(Modifier.height(8.dp))
            UnderCover(clip.title, MusicVideos.ago(clip.at))
        }
    }
}
