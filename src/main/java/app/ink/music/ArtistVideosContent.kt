/*
 * One of an artist's clips as a 300 dp wide tile; a tap opens the watch page with the clips shown.
 */
package app.ink.music

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.unit.dp
import app.ink.music.MusicVideos.Clip

@Composable
internal fun ArtistVideosContent(open: (Page) -> Unit, c: Clip, videosDelegate: State<List<Clip>>) =
    NewVideoItem(300.dp, open, c, videosDelegate.value)()
