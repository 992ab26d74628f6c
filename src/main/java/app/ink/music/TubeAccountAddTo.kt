/*
 * Adds a song's video to an account playlist; false when no client, video or success.
 */
package app.ink.music

/** Put a Tube track into one of the account's own playlists. */
suspend fun TubeAccount.addTo(s: Song, list: TubeAlbum): Boolean {
    val t = tube() ?: return false
    val vid = videoOf(s) ?: return false
    return runCatching { t.addTo(listId(list), listOf(vid)) }.getOrDefault(false)
}
