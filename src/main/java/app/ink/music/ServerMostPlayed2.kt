/*
 * Fetches the server's frequent albums on the IO dispatcher, keeps those with a positive play
 * count and wraps each as a Played around an album-level Song.
 */
package app.ink.music

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** The server's most played albums, with their play counts. */
internal suspend fun mostPlayed(n: Int): List<Server.Played> = withContext(Dispatchers.IO) {
    val a = Server._account.value ?: return@withContext emptyList()
    // No account, a thrown error or a missing album array all give an empty list.
    val list = runCatching {
        Server.call(a, "getAlbumList2",
            ("type" to "frequent"), ("size" to n), *Server.inFolder())
            ?.optJSONObject("albumList2")?.optJSONArray("album")
    }.getOrNull() ?: return@withContext emptyList()
    (0 until list.length()).mapNotNull { list.optJSONObject(it) }
        .filter { it.optInt("playCount") > 0 }.map { al ->
            val aId = "na" + al.optString("id")
            Server.Played(
                Song(aId, "", al.optString("name"), al.optString("artist"),
                    al.optString("name"), aId, al.optString("artist"), 0, 1, 0,
                    year = al.optInt("year"),
                    art = al.optString("coverArt").ifEmpty { null }), al.optInt("playCount"))
        }
}
