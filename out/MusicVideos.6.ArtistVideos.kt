package app.ink.music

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
        Shelf(aspect = 16f / 9f) {
            items(videos, key = { it.id }) { v ->
                Cover(v.thumb, v.title, artist = v.subtitle, wide = true) {
                    open(Page.Watch(v.id, v.title, v.thumb))
                }
            }
        }
        Spacer(Modifier.height(18.dp))
    }
}
