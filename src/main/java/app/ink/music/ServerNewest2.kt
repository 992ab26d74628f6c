/*
 * Fetches the server's newest album list on the IO dispatcher and returns each album id with an na
 * prefix, so 17 becomes na17.
 */
package app.ink.music

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Prefixed album ids of the server's newest albums. */
internal suspend fun newest(n: Int): List<String> = withContext(Dispatchers.IO) {
    val a = Server._account.value ?: return@withContext emptyList()
    // A thrown error or a missing album array yields an empty list.
    val list = runCatching {
        Server.call(a, "getAlbumList2",
            ("type" to "newest"), ("size" to n), *Server.inFolder())
            ?.optJSONObject("albumList2")?.optJSONArray("album")
    }.getOrNull() ?: return@withContext emptyList()
    (0 until list.length()).mapNotNull { list.optJSONObject(it)?.optString("id") }
        .map { "na$it" }
}
