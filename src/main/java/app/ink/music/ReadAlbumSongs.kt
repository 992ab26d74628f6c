/*
 * Reads the tracks of an album page or a list url through a tube client and turns them into songs.
 * Each page can also be passed to a callback as it arrives, and a non-empty result is kept in
 * memory and written to disk as JSON.
 */
package app.ink.music

import org.json.JSONArray

// reads an album's songs from the tube, telling each page as it arrives, and caches a non-empty read
suspend fun readAlbumSongs(a: TubeAlbum, each: ((List<Song>) -> Unit)? = null): List<Song> {
    // In local mode no tube read is made, so nothing is fetched or cached.
    if (Local.on) return emptyList()
    // The account's client is used only while it isn't stale; otherwise a fresh InnerTube is used.
    val tube = (TubeAccount.tube()?.takeIf { !TubeAccount.stale.value } ?: InnerTube())
    // For example, "...?v=x&list=PLa&index=3" yields "PLa"; with no list parameter this is null.
    val list = Regex("[?&]list=([^&]+)").find(a.url)?.groupValues?.get(1)
    // a mix (RD list) reads a short VL run and falls back to its queue when that is empty
    val mix = list?.startsWith("RD") == true
    // Each page is converted with the same songs() rules as the final result, using "" as the id
    // when no list is present.
    val tell = each?.let { cb -> { got: List<InnerTube.Track> -> cb(songs(a, list.orEmpty(), got)) } }
    // Any failure thrown while reading returns an empty list, and nothing is cached.
    val (id, tracks) = runCatching {
        if ("/browse/" in a.url)
            tube.album(a.url.substringAfterLast('/'))
        else {
            // Mix reads are capped at 50 tracks and other lists at 2000.
            val t = tube.tracks("VL$list", limit = if (mix) 50 else 2000, each = tell)
                .ifEmpty { if (mix) tube.queue(list!!) else emptyList() }
            list to t
        }
    }.getOrNull() ?: return emptyList()
    // The id falls back from the album id to the list id to the url's hash, so songs() always gets
    // a non-null id.
    val songs = songs(a, id ?: list ?: a.url.hashCode().toString(), tracks)
    // cache the songs in memory and on disk - an empty read is not cached
    if (songs.isNotEmpty()) {
        YouTube.albums[a.url] = songs
        runCatching {
            // A failed write or prune is swallowed, but the in-memory entry stays set.
            Home.write(YouTube.keptFile(a), JSONArray(songs.map { it.json() }).toString())
            // keep only the 150 most recently modified list files
            YouTube.listsDir.listFiles()?.sortedByDescending { it.lastModified() }?.drop(150)?.forEach { it.delete() }
        }
    }
    return songs
}

// album lists (OLAK5uy_ ids not from charts, or browse pages) get the album's title, artist, art and numbering;
// other lists keep each track's own
private fun songs(a: TubeAlbum, id: String, tracks: List<InnerTube.Track>): List<Song> =
    if ((id.startsWith("OLAK5uy_") && "&ink=chart" !in a.url) || "/browse/" in a.url)
        /**
         * Numbering follows read order and starts at 1.
         */
        tracks.mapIndexed { i, t -> YouTube.trackSong(t, a.title, "ya" + id, a.artist, i + 1, a.art) }
    else tracks.map { YouTube.trackSong(it) }
