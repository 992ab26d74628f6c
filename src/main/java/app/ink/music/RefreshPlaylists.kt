/*
 * replaces the shared playlist state with the server's list, or with the kept copy when the fetch
 * fails, then keeps what was fetched.
 */
package app.ink.music

/** loads the playlist list from the server, sorted by name, and keeps it. when the fetch gives nothing,
 * the kept list is shown, but only if no list is shown yet. */
fun readPlaylists(a: Server.Account) {
    val list = runCatching {
        Server.call(a, "getPlaylists")?.optJSONObject("playlists")?.optJSONArray("playlist")
    }.getOrNull()
    if (list == null) {
        // a shown list is never replaced by the kept one, so only a first load falls back.
        if (Server._playlists.value.isEmpty()) Server.keptLists()?.let { Server._playlists.value = it }
        return
    }
    Server._playlists.value = (0 until list.length()).mapNotNull { list.optJSONObject(it) }.map { o ->
        val name = o.optString("name").ifEmpty { "untitled" }
        Server.Playlist(o.optString("id"), name, o.optInt("songCount"),
            mine = o.optString("owner").let { it.isEmpty() || it == a.user },
            art = o.optString("coverArt").ifEmpty { null })
    }.sortedBy { Library.sortName(it.name) }
    // keeps the list already sorted, so the fallback shows it in name order.
    Server.keepLists(Server._playlists.value)
}
