/*
 * Creates a playlist from the songs' distinct video ids and prepends it to playlists; false for no
 * client, no songs or a failed call.
 */
package app.ink.music

/** Build a real playlist from a list of songs; they must already be on Tube. */
suspend fun TubeAccount.makePlaylist(songs: List<Song>, name: String): Boolean {
    val t = tube() ?: return false
    val cover = songs.firstOrNull() ?: return false
    val id = runCatching {
        val vids = songs.mapNotNull { videoOf(it) }.distinct()
        t.makePlaylist(name, vids)
    }.getOrNull() ?: return false
    playlists.value = listOf(TubeAlbum("https://music.youtube.com/playlist?list=$id", name,
        "", cover.art.takeIf { cover.tube })) + playlists.value
    return true
}
