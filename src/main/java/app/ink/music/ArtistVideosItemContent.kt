/*
 * Draws one row of a lazy list of artist clips: the clip at the given index gets a remembered
 * menu, and WithMenu wraps the clip's content with that menu.
 */
package app.ink.music

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import app.ink.music.MusicVideos.Clip

// Item content for the artist's video list: each clip wrapped in its context menu.
class ArtistVideosItemContent(

    private val items : List<Clip>,

    private val open : (Page) -> Unit,

    private val videosDelegate : State<List<Clip>>

) : @Composable ( LazyItemScope, Int ) -> Unit {

    @Composable override fun invoke(

        scope : LazyItemScope,

        index : Int

    ) {

        val c = items[ index ]

        // Rebuilt only when open, the clip or the state changes, so recomposition reuses the same
        // menu.
        val menu =
            remember( open, c, videosDelegate )
            {
                ArtistVideosMenu( open, c, videosDelegate )
            }

        WithMenu( menu )
        {
            ArtistVideosContent( open, c, videosDelegate )
        }
    }
}
