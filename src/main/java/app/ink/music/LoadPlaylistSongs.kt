/*
 * fetches a playlist's entries, turns each into a library song or one built from the entry, and
 * writes their ids to the list file, so a later failed fetch can fall back to them.
 */
package app.ink.music

import org.json.JSONArray

/**
 * the songs of playlist [id], in playlist order.
 *
 * fetched live from the server, and the song ids are kept in the list file; when the fetch
 * gives nothing, the songs of the kept list are used instead, and no kept list means empty.
 */
fun playlist(id: String): List<Song> {
    // no account returns empty without reading the kept list.
    val a = Server._account.value ?: return emptyList()
    val live = runCatching {
        Server.call(a, "getPlaylist", "id" to id)?.optJSONObject("playlist")?.optJSONArray("entry")
    }.getOrNull()
    // a thrown call or a missing entry array both lead here; kept ids with no library song are
    // dropped.
    if (live == null) {
        return runCatching { JSONArray(Server.listFile(id).readText()) }.getOrNull()?.let { ids ->
            (0 until ids.length()).mapNotNull { Library.song(ids.optString(it)) }
        } ?: emptyList()
    }
    // entries that aren't objects are skipped; an entry with id 42 looks up n42 first.
    val songs = (0 until live.length()).mapNotNull { live.optJSONObject(it) }.map { o ->
        Library.song("n${o.optString("id")}") ?: Server.song(a, o, emptyMap())
    }
    // saving is best-effort, so a write failure still returns the fetched songs.
    runCatching {
        Server.listsDir.mkdirs()
        Server.listFile(id).writeText(JSONArray(songs.map { it.id }).toString())
    }
    return songs
}
