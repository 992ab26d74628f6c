/*
 * Renders a fixed-width tile for one clip; a tap anywhere on it opens the watch page with this
 * clip and the whole clip list.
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
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import app.ink.music.MusicVideos.Clip
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items

// A clickable tile for a new video: frame, spacing, then title and artist line.
internal class NewVideoItem(

    private val each : Dp,

    private val open : (Page) -> Unit,

    private val clip : Clip,

    private val clips : List<Clip>

) : @Composable () -> Unit {

    @Composable override fun invoke() {

        // Remembered without keys, so the tile keeps one interaction source across recompositions.
        val source = remember {
                MutableInteractionSource()
            }

        // Keyed on open, clip and clips, so the lambda is recreated whenever any of them changes.
        val click = remember( open, clip, clips ) {
                { open( Page.Watch( clip, clips ) ) }
            }

        // Indication is null, so a tap shows no visual press feedback.
        Column(

            modifier =

                Modifier.width( each ).clickable(

                    interactionSource = source,

                    indication = null,

                    onClick = felt { click() } ) )
        {

            // The frame spans the tile width at 16:9, so a 160 dp tile gives a 90 dp frame.
            VideoFrame(
                clip,
                Modifier.fillMaxWidth().aspectRatio( 16f / 9f ) )

            Spacer( Modifier.height( 8.dp ) )

            // The second line joins the artist and MusicVideos.ago of clip.at, separated by a
            // spaced middle dot.
            UnderCover(

                clip.title,

                "${ clip.artist }  ·  ${ MusicVideos.ago( clip.at ) }" ) } }
}

/*
 * Fills a lazy list with one menu-wrapped entry for each clip in items.
 */
/** One entry per new clip: a tap opens it, the menu wraps its content. */
fun LazyListScope.newVideoItems(items: List<MusicVideos.Clip>, open: (Page) -> Unit,
                                clips: List<MusicVideos.Clip>, each: Dp) {
    items(items) { c ->
        // The menu is remembered on open, c and clips, so WithMenu gets the same lambda across
        // recompositions until one of those changes.
        val menu = remember(open, c, clips) { NewVideosMenu(open, c, clips) }
        WithMenu(menu) { NewVideoItem(each, open, c, clips)() }
    }
}
