/*
 * Builds the menu of one of an artist's clips from the clips shown when it opens: the same
 * sections a new video's menu has.
 */
package app.ink.music

import androidx.compose.runtime.State
import app.ink.music.MusicVideos.Clip

// Context menu entries for one of the artist's videos.
internal class ArtistVideosMenu(
    private val open: (Page) -> Unit,
    private val c: Clip,
    private val videosDelegate: State<List<Clip>>,
) : () -> List<List<Pair<String, () -> Unit>>> {
    override fun invoke() = NewVideosMenu(open, c, videosDelegate.value)()
}
