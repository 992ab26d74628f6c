/*
 * Lists a user's playlists and reads their tracks from Spotify's web queries page by page, and
 * turns exported playlist files (a JSON download or a CSV) into the same track records. The
 * playlists function yields ids that songs accepts: either a playlist id or the LIKED_ID sentinel.
 * The parse function picks download or csv by the file's first non-blank character, and csv relies
 * on rows for splitting. Both sources produce Said records, so callers can compare them with
 * sameLength and sameArtist.
 */
package app.ink.music

import kotlin.math.abs
import org.json.JSONObject

object SpotifyLibrary {

    /**
     * The playlists function puts this sentinel first, and songs checks for it to switch from the
     * playlist query to the library-tracks query.
     */
    const val LIKED_ID = "liked"

    data class Theirs(val id: String, val name: String, val by: String)

    /** Liked Songs sit outside the playlist list — they get their own row. */
    fun playlists(pass: SpotifyCanvas.Pass): List<Theirs> {
        /**
         * The liked row is always first, with an empty owner, even when the account has no
         * playlists.
         */
        val out = mutableListOf(Theirs(LIKED_ID, "liked songs", ""))
        var offset = 0
        while (true) {
            val vars = JSONObject()
                .put("filters", org.json.JSONArray().put("Playlists"))
                .put("order", JSONObject.NULL)
                .put("textFilter", "")
                .put(
                    "features",
                    org.json.JSONArray(listOf("LIKED_SONGS", "YOUR_EPISODES_V2", "PRERELEASES", "EVENTS"))
                )
                .put("limit", 50)
                .put("offset", offset)
                .put("flatten", true)
                .put("expandedFolders", org.json.JSONArray())
                .put("folderUri", JSONObject.NULL)
                .put("includeFoldersWhenFlattening", false)
            // getJSONObject throws when a level of this path is missing, so one malformed page
            // aborts the whole listing rather than returning a partial list.
            val lib = SpotifyQueries.ask("libraryV3", vars, pass)
                .getJSONObject("data").getJSONObject("me").getJSONObject("libraryV3")
            val items = lib.optJSONArray("items") ?: org.json.JSONArray()
            for (i in 0 until items.length()) {
                val w = items.optJSONObject(i)?.optJSONObject("item") ?: continue
                val d = w.optJSONObject("data") ?: continue
                // Entries whose data is not typed Playlist, or that have a blank name, are skipped
                // but still count toward the offset below.
                if (d.optString("__typename") != "Playlist") continue
                val name = d.optString("name")
                if (name.isBlank()) continue
                // The id is the last colon segment of the item's uri, so "spotify:playlist:abc"
                // gives "abc", which songs rebuilds into the same uri.
                out.add(
                    Theirs(
                        id = w.optString("_uri").substringAfterLast(':'),
                        name = name,
                        by = d.optJSONObject("ownerV2")?.optJSONObject("data")
                            ?.optString("name").orEmpty(),
                    )
                )
            }
            // The offset advances by the items actually returned, not by the limit of 50.
            offset += items.length()
            // Paging stops on an empty page or once the offset reaches totalCount. A missing
            // totalCount defaults to the offset itself, so a single page then ends the loop.
            if (items.length() == 0 || offset >= lib.optInt("totalCount", offset)) break
        }
        return out
    }

    /** Lengths match when either is unknown or they differ by at most 20 s or an eighth of the wanted length. */
    fun sameLength(want: Long, got: Long): Boolean =
        want <= 0 || got <= 0 || abs(got - want) <= maxOf(20_000L, want / 8)

    /**
     * A zero ms means the length is unknown, which sameLength treats as a match.
     */
    data class Said(val title: String, val artist: String, val album: String, val ms: Long = 0)

    /**
     * The max check runs only after a whole page is added, so the result can exceed max by up to
     * 99. The got callback receives the running count after each page.
     */
    fun songs(id: String, pass: SpotifyCanvas.Pass, max: Int = Int.MAX_VALUE, got: (Int) -> Unit = {}): List<Said> {
        val out = mutableListOf<Said>()
        var offset = 0
        while (true) {
            // Both branches yield the same pair of track-data objects and totalCount. A missing
            // totalCount reads as 0, which ends the loop after one page.
            val (items, total) = if (id == LIKED_ID) {
                val t = SpotifyQueries.ask("fetchLibraryTracks", JSONObject().put("offset", offset).put("limit", 100), pass)
                    .getJSONObject("data").getJSONObject("me").getJSONObject("library").getJSONObject("tracks")
                val a = t.optJSONArray("items") ?: org.json.JSONArray()
                (0 until a.length()).mapNotNull { a.optJSONObject(it)?.optJSONObject("track")?.optJSONObject("data") } to t.optInt("totalCount")
            } else {
                val vars = JSONObject().put("uri", "spotify:playlist:$id").put("offset", offset).put("limit", 100).put("enableWatchFeedEntrypoint", false)
                val c = SpotifyQueries.ask("fetchPlaylist", vars, pass).getJSONObject("data").getJSONObject("playlistV2").getJSONObject("content")
                val a = c.optJSONArray("items") ?: org.json.JSONArray()
                (0 until a.length()).mapNotNull { a.optJSONObject(it)?.optJSONObject("itemV2")?.optJSONObject("data") } to c.optInt("totalCount")
            }
            for (t in items) {
                val title = t.optString("name")
                if (title.isBlank()) continue
                val artist = t.optJSONObject("artists")?.optJSONArray("items")
                    ?.optJSONObject(0)?.optJSONObject("profile")?.optString("name").orEmpty()
                val album = t.optJSONObject("albumOfTrack")?.optString("name").orEmpty()
                // The first duration object present wins, even if it lacks totalMilliseconds, in
                // which case optLong gives 0.
                val ms = t.optJSONObject("duration")?.optLong("totalMilliseconds")
                    ?: t.optJSONObject("trackDuration")?.optLong("totalMilliseconds") ?: 0L
                out.add(Said(title, artist, album, ms))
            }
            // The offset steps by the requested 100, whatever the page returned or skipped.
            offset += 100
            got(out.size)
            if (items.isEmpty() || offset >= total || out.size >= max) break
        }
        return out
    }

    data class Listed(val name: String, val songs: List<Said>)

    /** A JSON download or the music‑export CSV, told apart by the file, not asked. */
    fun parse(text: String, name: String): List<Listed> =
        if (text.trimStart().startsWith("{")) download(text) else listOfNotNull(csv(text, name))

    /**
     * The file is read as a top-level "playlists" array whose items hold a "track" object. An
     * unnamed third playlist becomes "playlist 3", and playlists with no titled tracks are
     * dropped.
     */
    private fun download(text: String): List<Listed> {
        val lists = JSONObject(text).optJSONArray("playlists") ?: return emptyList()
        return (0 until lists.length()).mapNotNull { i ->
            val l = lists.optJSONObject(i) ?: return@mapNotNull null
            val items = l.optJSONArray("items") ?: org.json.JSONArray()
            val songs = (0 until items.length()).mapNotNull { j ->
                val t = items.optJSONObject(j)?.optJSONObject("track") ?: return@mapNotNull null
                Said(
                    t.optString("trackName"),
                    t.optString("artistName"),
                    t.optString("albumName"),
                ).takeIf { it.title.isNotBlank() }
            }
            Listed(l.optString("name").ifEmpty { "playlist ${i + 1}" }, songs)
                .takeIf { songs.isNotEmpty() }
        }
    }

    /**
     * The header is trimmed and lowercased before matching. Without a title column the file yields
     * null.
     */
    private fun csv(text: String, name: String): Listed? {
        val rows = rows(text)
        val head = rows.firstOrNull()?.map { it.trim().lowercase() } ?: return null
        fun col(vararg names: String) = head.indexOfFirst { it in names }
        val title = col("track name", "title", "name").takeIf { it >= 0 } ?: return null
        // Artist and album may be -1; getOrNull then returns null, which becomes empty.
        val artist = col("artist name(s)", "artist name", "artist", "artists")
        val album = col("album name", "album")
        val songs = rows.drop(1).mapNotNull { r ->
            val t = r.getOrNull(title).orEmpty()
            // Only the first artist is kept: "A; B" and "A, B" both give "A".
            val a = r.getOrNull(artist).orEmpty()
                .substringBefore(';') // "A; B" -> A
                .substringBefore(", ")
            val said = Said(t, a, r.getOrNull(album).orEmpty())
            said.takeIf { it.title.isNotBlank() }
        }
        // The caller's file name becomes the playlist name.
        return Listed(name, songs).takeIf { songs.isNotEmpty() }
    }

    /** Splits CSV text into rows, honouring quoted fields and doubled quotes. */
    private fun rows(text: String): List<List<String>> {
        val out = mutableListOf<List<String>>()
        var row = mutableListOf<String>()
        val cell = StringBuilder()
        var quoted = false
        var i = 0
        while (i < text.length) {
            val c = text[i]
            when {
                // Inside quotes, a doubled quote adds one quote character and skips its partner.
                quoted && c == '"' && text.getOrNull(i + 1) == '"' -> { cell.append('"'); i++ }
                // Any other quote toggles quoting, even in the middle of a field.
                c == '"' -> quoted = !quoted
                !quoted && c == ',' -> { row.add(cell.toString()); cell.clear() }
                !quoted && (c == '\n' || c == '\r') -> {
                    // CRLF is consumed as a single line break.
                    if (c == '\r' && text.getOrNull(i + 1) == '\n') i++
                    row.add(cell.toString()); cell.clear()
                    // Lines whose cells are all empty are dropped.
                    if (row.any { it.isNotEmpty() }) out.add(row)
                    row = mutableListOf()
                }
                else -> cell.append(c)
            }
            i++
        }
        // This flushes a last row that has no trailing newline.
        row.add(cell.toString())
        if (row.any { it.isNotEmpty() }) out.add(row)
        return out
    }

    /** Compares the first credited artist, ignoring case and punctuation; either may contain the other. */
    fun sameArtist(a: String, b: String): Boolean {
        // Only the first credit survives: "The Band, Other" becomes "theband", and "A & B" becomes
        // "a".
        fun norm(x: String) = x.lowercase()
            .substringBefore(",").substringBefore(" & ")
            .filter { it.isLetterOrDigit() }
        val x = norm(a); val y = norm(b)
        // Containment runs both ways, so "Beatles" matches "The Beatles". A name that normalizes
        // to empty never matches.
        return x.isNotEmpty() && y.isNotEmpty() && (x.contains(y) || y.contains(x))
    }
}
