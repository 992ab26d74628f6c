/*
 * Shows an artist's music videos: clips are fetched in the background, then each is drawn as a
 * wide frame that opens a watch page.
 */
package app.ink.music

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** An artist's music videos shelf, 16:9. Hidden while songs-only is on. */
@Composable
fun ArtistVideos(name: String, browseId: String, open: (Page) -> Unit) {
    // Returning before produceState means no fetch runs while songs-only is on.
    if (SongsOnly.on.collectAsState().value) return
    // Starts empty and refetches whenever name or browseId changes.
    val videos by produceState(emptyList<MusicVideos.Clip>(), name, browseId) {
        // A failed fetch gives an empty list, which hides the whole section below.
        value = runCatching { MusicVideos.of(name, browseId) }.getOrDefault(emptyList())
    }
    if (videos.isEmpty()) return
    Column {
        Label("videos")
        Shelf(cover = 16f / 9f) {
            items(videos, key = { it.id }) { v ->
                WithMenu(NewVideosMenu(open, v, videos)) { NewVideoItem(300.dp, open, v, videos)() }
            }
        }
        Spacer(Modifier.height(18.dp))
    }
}
