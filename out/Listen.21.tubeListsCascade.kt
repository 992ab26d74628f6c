package app.ink.music

/** the user's youtube music playlists */
private fun LazyListScope.tubeListsCascade(tubeLists: State<List<TubeAlbum>>, open: (Boolean) -> Unit) {
    // also not gated by cascading, keyed "tubeLists".
    if (tubeLists.value.isNotEmpty()) item("tubeLists") {
        Column {
            Section("YOUR PLAYLISTS", "on youtube music")
            // each tile is keyed by its playlist url, so urls must be distinct.
            Shelf(content = {
                val lsAlbums = tubeLists.value
                items(lsAlbums, key = { it.url }) { al ->
                    AlbumTile(al) {
                        // mode is read at tap time, so useVideo true gives Video, otherwise Audio;
                        // the whole list goes along with the tapped album.
                        val pl = if (useVideo.value) Playlist.Mode.Video else Playlist.Mode.Audio
                        openCard(al, Surface.AUDIO, pl, lsAlbums, open)
                    }
                }
            })
        }
    }
}
