/*
 * Lays out the watch page inside a box, sizing the picture to fit while leaving room for the
 * details row. Each control either restores the picture from full screen, opens the artist, leaves
 * the page, hands playback over to listening, or moves to the next clip. Leaving and moving on
 * both call Nav.back() before anything else.
 */
package app.ink.music

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Watch page body: the picture (or a placeholder while it plays full screen),
// the clip's title and artist line, the now-playing line and the stop, listen
// and next controls.
@Composable
private fun BoxWithConstraintsScope.watchPageContent(
    shape: Float, full: MutableState<Boolean>, video: Video?, accent: Color,
    c: MusicVideos.Clip, next: MusicVideos.Clip?, frame: State<Long>,
    said: MutableState<Boolean>, paused: MutableState<Boolean>,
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
        if (!full.value) watchPagePicture(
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
            Word("stop", pixel(14.sp, Ink.mid), pad = 8.dp, onClick = remember { { Nav.back() } })
            Spacer(Modifier.size(20.dp))
            // The video's position is read first, or 0L without a video, then the page is left and
            // listening resumes there.
            Word("listen", pixel(14.sp, Ink.mid), pad = 8.dp,
                onClick = remember(video, c) { { val at = video?.at() ?: 0L
                    Nav.back()
                    listenTo(c, at) } })
            if (next != null) {
                Spacer(Modifier.size(20.dp))
                // Pops this page before opening the next clip's watch page with the same clip
                // list.
                Word("next video", pixel(14.sp, Ink.mid), pad = 8.dp,
                    onClick = remember(open, next, clips) { { Nav.back(); open(Page.Watch(next, clips)) } })
            }
        }
    }
}
