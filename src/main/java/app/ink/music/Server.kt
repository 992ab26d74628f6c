/*
 * Keeps one Subsonic-style account and everything read from it: the listing, the folder choice,
 * the playlists and the on-demand asks for covers, lyrics, queues and similar songs. Every request
 * is built by url, which adds the token and salt, and sent by call, which returns the unwrapped
 * subsonic-response object. start publishes a stored account, shows the listing and playlists kept
 * on disk, then runs sync. sync pages through albums, writes the songs file and hands the songs to
 * Library. Each answered or failed connection goes through reached or failed, which set the shut
 * flag. Methods read _account once at entry and do nothing, or return empty or null, when no
 * account is signed in.
 */
package app.ink.music

import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.NoRouteToHostException
import java.net.URL
import java.net.URLEncoder
import java.security.MessageDigest
import java.time.Instant
import java.util.Locale
import java.util.concurrent.Semaphore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import org.json.JSONArray
import org.json.JSONObject

// A Subsonic-compatible music server, spoken to over the /rest/ JSON API.
object Server {

    /**
     * The account every method reads once at entry and passes down, so a request already under way
     * keeps the account it started with.
     */
    internal val _account = MutableStateFlow<Account?>(null)
    val account: StateFlow<Account?> = _account

    /** How many songs are on the server. */
    val count = MutableStateFlow(0)
    /** True while a listing is being pulled down. */
    val syncing = MutableStateFlow(false)

    /**
     * A SupervisorJob lets one failing child, such as a sync or a scrobble, end without cancelling
     * the scope, so later launches still run.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Holds base, user, salt, token and name, never the password; read parses it, signIn writes
     * it, signOut deletes it.
     */
    private val accountFile = File(Home.dir, "server-account.json")
    private val songsFile = File(Home.dir, "server-songs.json")
    private val folderFile = File(Home.dir, "server-library.json")

    /** The server's music folders as (id, name). */
    val folders = MutableStateFlow<List<Pair<String, String>>>(emptyList())
    /** The folder you chose to read, or null for all. It's remembered across runs. */
    val folder = MutableStateFlow(
        runCatching { folderFile.readText().trim() }.getOrNull()?.ifEmpty { null })

    /**
     * A null id deletes the file, so on the next run readText throws and the folder starts as
     * null. A non-empty id is written and read back trimmed. If a sync is already running, the
     * sync called here returns at once.
     */
    fun choose(id: String?) {
        folder.value = id
        // runCatching drops a failed write or delete, so the choice still holds in memory for this
        // run.
        runCatching { if (id == null) folderFile.delete() else Home.write(folderFile, id) }
        sync()
    }

    /** The musicFolderId parameter for the chosen folder; nothing
     *  if there is none, so reading "everything" costs no parameter. */
    internal fun inFolder(): Array<Pair<String, Any>> = folder.value?.let { arrayOf<Pair<String, Any>>("musicFolderId" to it) } ?: emptyArray()

    /** The listing kept from the last sync, or null if there is none. */
    private fun kept(): List<Song>? = runCatching {
        // Any missing file or bad entry makes the whole result null rather than a partial list;
        // songOf turns each entry back into a Song.
        val arr = JSONArray(songsFile.readText())
        (0 until arr.length()).map { songOf(arr.getJSONObject(it)) }
    }.getOrNull()

    /**
     * base is the cleaned address and token is md5(password + salt). name is the server type from
     * ping, or "server" when absent.
     */
    data class Account(val base: String, val user: String, val salt: String, val token: String, val name: String)

    /**
     * Null when the file is missing or lacks base, user, salt or token; a missing name falls back
     * to "server".
     */
    private fun read() = runCatching {
        val o = JSONObject(accountFile.readText())
        Account(o.getString("base"), o.getString("user"), o.getString("salt"), o.getString("token"), o.optString("name", "server"))
    }.getOrNull()

    /**
     * The account is published before the launch so url and call work at once. The kept listing
     * and playlists are shown before the network sync runs, so the library fills offline, and sync
     * then replaces them.
     */
    fun start() {
        val a = read() ?: return
        _account.value = a
        scope.launch {
            kept()?.let { Library.putServer(it); count.value = it.size }
            keptLists()?.let { _playlists.value = it }
            sync()
        }
    }

    /** How a sign-in ended. */
    enum class SignIn { OK, WRONG, UNREACHABLE, NOT_A_SERVER }

    /** Sign in: prove the password to the server without keeping
     *  it. The token and salt are what get stored. */
    suspend fun signIn(address: String, user: String, password: String) = withContext(Dispatchers.IO) {
        // Every failure becomes an outcome rather than an exception.
        try {
        val clean = address.trim().trimEnd('/').removeSuffix("/app")
        // A fresh 10-character salt per sign-in, so the stored token changes each time even for
        // the same password.
        val salt = java.util.UUID.randomUUID().toString().take(10)
        val token = md5(password + salt)
        // A null answer means no readable subsonic-response came back, and it counts as
        // unreachable; connection errors throw and are caught below.
        val ping = call(Account(clean, user, salt, token, ""), "ping") ?: return@withContext SignIn.UNREACHABLE
        // The server answered but not with "ok", which is read as rejected credentials.
        if (ping.optString("status") != "ok") return@withContext SignIn.WRONG
        val name = ping.optString("serverType").ifEmpty { "server" }
        // The file is written first because start, called below, reads the account back from this
        // file.
        Home.write(accountFile, JSONObject().put("base", clean).put("user", user).put("salt", salt).put("token", token).put("name", name).toString())
        _account.value = Account(clean, user, salt, token, name)
        start()
        SignIn.OK
        } catch (e: java.net.UnknownHostException) { SignIn.UNREACHABLE } catch (e: java.net.SocketTimeoutException) { SignIn.UNREACHABLE } catch (e: IOException) { SignIn.UNREACHABLE } catch (e: org.json.JSONException) { SignIn.NOT_A_SERVER }
    }

    /**
     * Records the sign-out time with SyncHub.kept.signed, then removes the listing, the playlist
     * file and its folder, and empties the library's server songs. The folder choice file is left
     * in place, so the choice outlives the sign-out.
     */
    fun signOut() {
        accountFile.delete(); SyncHub.kept.signed("server", System.currentTimeMillis()); songsFile.delete()
        listsFile.delete(); listsDir.deleteRecursively(); _playlists.value = emptyList()
        _account.value = null
        count.value = 0
        Library.putServer(emptyList())
    }

    /** Pull the whole listing, a page of albums at a time. */
    fun sync() {
        // syncing is set here, before the launch, and cleared only in the finally of sync(a), so a
        // second call while one runs returns at once.
        val a = _account.value ?: return
        if (syncing.value) return
        syncing.value = true
        scope.launch { sync(a) }
    }

    /**
     * Collects into a local list and publishes it only after every page is read. On an error the
     * earlier listing and count stay as they were.
     */
    private suspend fun sync(a: Account) {
        try {
            val songs = mutableListOf<Song>()
            var offset = 0
            while (true) {
                // Pages of 500 advance by the number received: 1200 albums read as offset 0 (500),
                // 500 (500) and 1000 (200), and 200 < 500 ends the loop. inFolder is read for each
                // page.
                val page = call(a, "getAlbumList2", "type" to "alphabeticalByName", "size" to 500, "offset" to offset, *inFolder()) ?: break
                // A missing albumList2 ends the loop, keeping the songs gathered so far.
                val albums = page.optJSONObject("albumList2")?.optJSONArray("album") ?: break
                if (albums.length() == 0) break
                for (i in 0 until albums.length()) {
                    // An album whose fetch gives no answer is skipped rather than ending the sync.
                    val full = call(a, "getAlbum", "id" to albums.getJSONObject(i).getString("id")) ?: continue
                    val tracks = full.optJSONObject("album")?.optJSONArray("song") ?: continue
                    for (j in 0 until tracks.length()) songs += song(a, tracks.getJSONObject(j), emptyMap())
                }

                offset += albums.length()
                if (albums.length() < 500) break
            }
            // A listing read for an account that has since signed out, or been replaced, is dropped.
            if (_account.value != a) return
            // The fields written here are what kept reads back through songOf on the next start.
            JSONArray(songs.map { it.json() }).toString().let { Home.write(songsFile, it) }
            count.value = songs.size
            Library.putServer(songs)
        } catch (e: IOException) { failed(e) } catch (e: org.json.JSONException) { } finally {
            syncing.value = false
            // An account signed in meanwhile found this sync running, so its own starts now.
            if (_account.value.let { it != null && it != a }) sync()
        }
    }

    /**
     * Song ids get an "n" prefix and album ids "na", which other methods strip back to the bare
     * server id. albumArtist takes the artistIds entry, then displayAlbumArtist, then the part of
     * artist before the first ", " ("A, B" gives "A"), then "unknown". duration arrives in
     * seconds, so 215 becomes 215000 ms. disc is at least 1, and added is 0 when created is
     * missing or not an ISO instant.
     */
    internal fun song(a: Account, s: JSONObject, artistIds: Map<String, String>): Song {
        val id = s.optString("id")
        val albumId = s.optString("albumId")
        val artist = s.optString("displayArtist").ifEmpty { s.optString("artist") }.ifEmpty { "unknown" }
        return Song(
            id = "n$id", path = "", title = s.optString("title").ifEmpty { "untitled" }, // Artists joined with "; " or " • "
            // are rewritten to ", " so the names split.
            artist = artist.replace("; ", ", ").replace(" \u2022 ", ", "), album = record(s.optString("album")), albumId = "na$albumId",
            albumArtist = (artistIds[albumId] ?: s.optString("displayAlbumArtist").ifEmpty { artist.substringBefore(", ") }).ifEmpty { "unknown" }, duration = s.optLong("duration") * 1000,
            disc = s.optInt("discNumber", 1).coerceAtLeast(1), track = s.optInt("track"),
            year = s.optInt("year"),
            bits = s.optInt("bitDepth"),
            rate = s.optInt("samplingRate"),
            format = s.optString("suffix").lowercase(),
            modified = runCatching { Instant.parse(s.optString("created")).toEpochMilli() }.getOrDefault(0L),
            art = s.optString("coverArt").ifEmpty { null },
        )
    }

    /**
     * Strips the "n" to get the bare id; null without an account.
     */
    fun stream(s: Song, mp3: Boolean = false): String? {
        val a = _account.value ?: return null
        val id = s.id.removePrefix("n")
        // With mp3, ask the server to transcode in flight: the same
        // stream call plus format/maxBitRate.
        return if (mp3) url(a, "stream", "id" to id, "format" to "mp3", "maxBitRate" to 320) else url(a, "stream", "id" to id)
    }

    /** The URL the player hears: the original file by default, or a
     *  transcode when a lower quality was chosen. estimateContentLength
     *  keeps a transcode seekable. */
    fun playing(s: Song): String? {
        val a = _account.value ?: return null
        val id = s.id.removePrefix("n")
        // 1 asks for mp3 at 320, 2 for opus at 96, and any other value streams the original file.
        return when (Quality.chosen.value) {
            1 -> url(a, "stream", "id" to id, "format" to "mp3", "maxBitRate" to 320, "estimateContentLength" to "true")
            2 -> url(a, "stream", "id" to id, "format" to "opus", "maxBitRate" to 96, "estimateContentLength" to "true")
            else -> url(a, "stream", "id" to id)
        }
    }

    /** At most four cover fetches at once. */
    private val covering = Semaphore(4)
    /**
     * Sent as User-Agent on every request this object makes.
     */
    private const val AGENT = "ink music (desktop)"
    /** A cover at the given size. A busy server (429/503) is retried with
     *  a growing pause; a second failed connection falls back to the
     *  full-size cover. */
    fun cover(art: String, px: Int): ByteArray? {
        val a = _account.value ?: return null
        covering.acquire()
        try {
            for (t in 0..3) {
                // A new connection per attempt, disconnected in the finally of each try.
                val c = (URL(url(a, "getCoverArt", "id" to art, "size" to px)).openConnection() as HttpURLConnection).apply { connectTimeout = 10_000; readTimeout = 15_000; setRequestProperty("User-Agent", AGENT) }
                // The first IOException (t = 0) retries; the second tries the full-size cover, and
                // if that also fails it throws Busy.
                try { val code = c.responseCode; reached(); if (code == 429 || code == 503) { Thread.sleep(400L shl t); continue }; return if (code == 200 && c.contentType?.startsWith("image") == true) c.inputStream.use { it.readBytes() } else null } catch (e: IOException) { failed(e); if (t < 1) continue else return whole(a, art) ?: throw Busy() } finally { c.disconnect() }
            }
            throw Busy()
        } finally { covering.release() }
    }

    /** The full-size cover, kept only if the whole body arrived:
     *  not empty, and as long as the declared Content-Length if any. */
    private fun whole(a: Account, art: String): ByteArray? = runCatching {
        (URL(url(a, "getCoverArt", "id" to art)).openConnection() as HttpURLConnection).run {
            connectTimeout = 10_000; readTimeout = 20_000; setRequestProperty("User-Agent", AGENT)
            // Without a size parameter the server sends the full-size cover; a non-200 or
            // non-image answer is null.
            try { if (responseCode != 200 || contentType?.startsWith("image") != true) return null
                // contentLengthLong is -1 when the header is absent, so the length is compared
                // only when it is positive; any exception becomes null through runCatching.
                val b = inputStream.use { it.readBytes() }; if (b.isEmpty() || (contentLengthLong > 0 && b.size.toLong() != contentLengthLong)) null else b } finally { disconnect() }
        } }.getOrNull()
    /**
     * An IOException, so callers that catch IOException also catch a busy server.
     */
    class Busy : IOException("the server's busy or away")

    /** Library ids ("na" and the server's id) of the newest albums. */
    suspend fun newest(n: Int): List<String> = withContext(Dispatchers.IO) {
        // Honours the chosen folder. A connection failure propagates as IOException because call
        // rethrows.
        val a = _account.value ?: return@withContext emptyList(); val r = call(a, "getAlbumList2", "type" to "newest", "size" to n, *inFolder()) ?: return@withContext emptyList()
        val ids = r.optJSONObject("albumList2")?.optJSONArray("album") ?: return@withContext emptyList()
        (0 until ids.length()).map { "na" + ids.getJSONObject(it).getString("id") }
    }

    /** The server's playlists, kept on disk so they show offline too. */
    data class Playlist(val id: String, val name: String, val count: Int, val mine: Boolean, val art: String? = null)
    /**
     * Filled from disk by start and from the server by readPlaylists; signOut empties it.
     */
    internal val _playlists = MutableStateFlow<List<Playlist>>(emptyList())
    val playlists: StateFlow<List<Playlist>> = _playlists
    private val listsFile = File(Home.dir, "server-playlists.json")
    // One file per playlist, named by listFile.
    internal val listsDir = File(Home.dir, "server-playlists")
    /**
     * Any character but letters, digits, _ and - becomes "_", so "a/b:c" maps to "a_b_c.json"
     * inside listsDir.
     */
    internal fun listFile(id: String) = File(listsDir, id.replace(Regex("[^A-Za-z0-9_-]"), "_") + ".json")

    /**
     * Null when the file is missing or any entry lacks an id or name.
     */
    internal fun keptLists(): List<Playlist>? = runCatching {
        val l = JSONArray(listsFile.readText())
        (0 until l.length()).map { l.getJSONObject(it) }
            .map { Playlist(it.getString("id"), it.getString("name"), it.optInt("count"), it.optBoolean("mine"), it.optString("art").ifEmpty { null }) }
    }.getOrNull()

    /**
     * A null art is stored as "", which keptLists turns back into null; a failed write is dropped
     * by runCatching.
     */
    internal fun keepLists(lists: List<Playlist>) = runCatching {
        listsFile.writeText(JSONArray(lists.map { JSONObject().put("id", it.id).put("name", it.name).put("count", it.count).put("mine", it.mine).put("art", it.art ?: "") }).toString())
    }

    /**
     * mine is true when the owner equals the signed-in user name. Any throwable is ignored,
     * leaving the previous lists in place.
     */
    fun readPlaylists() { val a = _account.value ?: return; scope.launch {
        try {
            val r = call(a, "getPlaylists") ?: return@launch
            val arr = r.optJSONObject("playlists")?.optJSONArray("playlist") ?: return@launch
            val lists = (0 until arr.length()).map { val o = arr.getJSONObject(it); Playlist(o.getString("id"), o.getString("name"), o.optInt("songCount"), o.optString("owner") == a.user, art = o.optString("coverArt").ifEmpty { null }) }
            // A list whose count is unchanged keeps its known cover
            // when the server sends none.
            val have = _playlists.value.associateBy { it.id }
            // Known list 7 has 12 songs and cover X. If the server sends count 12 with no cover, X
            // is kept; if it sends count 13, the server's null cover is taken.
            val next = lists.map { have[it.id]?.let { h -> if (h.count == it.count) it.copy(art = it.art ?: h.art) else it } ?: it }
            if (_account.value != a) return@launch
            _playlists.value = next
            keepLists(next)
        } catch (e: Throwable) {}
    } }

    /** The server's id for a song: its own for a server song, else the
     *  first search hit whose title and artist match. */
    fun idOf(s: Song): String? {
        // For a song that isn't the server's, search3 looks up the title. The first hit whose
        // title matches, ignoring case, and whose artist contains the song's first artist wins:
        // "Foo, Bar" looks for "foo". A request failure, no match or an empty id gives null. This
        // blocks on the network.
        if (s.server) return s.id.removePrefix("n")
        val a = _account.value ?: return null
        return runCatching { val hits = (call(a, "search3", "query" to s.title, "songCount" to 10, "artistCount" to 0, "albumCount" to 0) ?: return null).optJSONObject("searchResult3")?.optJSONArray("song") ?: return null; val who = s.artist.lowercase().substringBefore(",").trim(); (0 until hits.length()).mapNotNull { hits.optJSONObject(it) }
                .firstOrNull { it.optString("title").equals(s.title, true) && it.optString("artist").lowercase().contains(who) }
                ?.optString("id")?.takeIf { it.isNotEmpty() } } .getOrNull()
    }

    /**
     * Songs without a server id are left out, and each remaining id becomes its own repeated
     * songId parameter.
     */
    suspend fun makePlaylist(name: String, songs: List<Song>) = change { a ->
        val ids = songs.mapNotNull(::idOf); call(a, "createPlaylist", *(listOf("name" to name) + ids.map { "songId" to it }).toTypedArray())
    }
    /**
     * false with no request when the song has no server id; renamePlaylist likewise sends nothing
     * for a blank name.
     */
    suspend fun addTo(playlist: String, song: Song) = change { a -> val id = idOf(song) ?: return@change null; call(a, "updatePlaylist", "playlistId" to playlist, "songIdToAdd" to id) }
    suspend fun renamePlaylist(playlist: String, name: String) = change { a -> val n = name.trim(); if (n.isEmpty()) null else call(a, "updatePlaylist", "playlistId" to playlist, "name" to n) }
    /**
     * true only for an "ok" status; exceptions become false. On success readPlaylists refreshes in
     * the background, so this returns before the flow changes.
     */
    private suspend fun change(ask: (Account) -> JSONObject?): Boolean = withContext(Dispatchers.IO) {
        val a = _account.value ?: return@withContext false
        val ok = runCatching { ask(a)?.optString("status") == "ok" }.getOrDefault(false)
        if (ok) readPlaylists()
        ok
    }

    /** One playlist's songs; a song the library already has is adopted, not duplicated. */
    suspend fun playlist(id: String): List<Song> = withContext(Dispatchers.IO) {
        val a = _account.value ?: return@withContext emptyList()
        val r = call(a, "getPlaylist", "id" to id) ?: return@withContext emptyList()
        val tracks = r.optJSONObject("playlist")?.optJSONArray("entry") ?: return@withContext emptyList()
        (0 until tracks.length()).map { song(a, tracks.getJSONObject(it), emptyMap()).let { s -> Library.song(s.id) ?: s } }
    }

    /** Tell the server a song is playing, or, with done, that it was played. */
    fun scrobble(songId: String, done: Boolean) {
        // The "n" is stripped, as star does. submission "false" reports now playing and "true"
        // reports a finished play; failures are ignored.
        val a = _account.value ?: return
        scope.launch { runCatching { call(a, "scrobble", "id" to songId.removePrefix("n"), "submission" to done.toString()) } }
    }

    /** Songs similar to one, from getSimilarSongs2. A song that isn't
     *  the server's is found by search first. */
    fun similar(id: String, title: String, artist: String): List<Song> {
        // A seed whose id doesn't start with "n" is found by search3, as idOf does. Up to 40
        // results come back with the seed itself filtered out. Any failure gives an empty list.
        val a = _account.value ?: return emptyList()
        return runCatching {
            val sid = if (!id.startsWith("n")) { val hits = (call(a, "search3", "query" to title, "songCount" to 10, "artistCount" to 0, "albumCount" to 0) ?: return emptyList()).optJSONObject("searchResult3")?.optJSONArray("song") ?: return emptyList()
                val who = artist.lowercase().substringBefore(",").trim()
                (0 until hits.length()).mapNotNull { hits.optJSONObject(it) }.firstOrNull { it.optString("title").equals(title, true) && it.optString("artist").lowercase().contains(who) }?.optString("id") ?: return emptyList()
            } else id.removePrefix("n")
            val out = call(a, "getSimilarSongs2", "id" to sid, "count" to 40) ?: return emptyList()
            val arr = out.optJSONObject("similarSongs2")?.optJSONArray("song") ?: return emptyList()
            (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }
                .map { o -> Library.song("n" + o.optString("id")) ?: song(a, o, emptyMap()) } // the library's copy where there is one
                .filter { it.id != "n$sid" }
        } .getOrDefault(emptyList())
    }

    /** A song and how often it was played. */
    data class Played(val face: Song, val plays: Int)
    /**
     * One getAlbum per frequent album, so n albums cost n + 1 requests. The album's first track
     * stands for it with the album's playCount, and empty albums are skipped.
     */
    suspend fun mostPlayed(n: Int): List<Played> = withContext(Dispatchers.IO) {
        val a = _account.value ?: return@withContext emptyList(); val r = call(a, "getAlbumList2", "type" to "frequent", "size" to n, *inFolder()) ?: return@withContext emptyList()
        val albums = r.optJSONObject("albumList2")?.optJSONArray("album") ?: return@withContext emptyList()
        (0 until albums.length()).mapNotNull { i -> val al = albums.getJSONObject(i); val tracks = call(a, "getAlbum", "id" to al.getString("id"))?.optJSONObject("album")?.optJSONArray("song") ?: return@mapNotNull null; if (tracks.length() == 0) null else Played(song(a, tracks.getJSONObject(0), emptyMap()), al.optInt("playCount")) }
    }

    /** Star or unstar a song on the server.
     *  Ids arrive n-prefixed; the protocol wants the bare id. */
    fun star(songId: String, on: Boolean) { val a = _account.value ?: return; runCatching { call(a, if (on) "star" else "unstar", "id" to songId.removePrefix("n")) } }

    /**
     * Only songs already in Library are kept, and the current one must be among them, or the
     * result is null. Any exception also gives null.
     */
    fun savedQueue(): Saved? = runCatching {
        val a = _account.value ?: return null
        val q = call(a, "getPlayQueue")?.optJSONObject("playQueue") ?: return null
        // A queue saved by this client's name is ignored, so only queues from other devices come
        // back.
        if (q.optString("changedBy") == QUEUE_CLIENT) return null            // saved by this app itself
        val arr = q.optJSONArray("entry") ?: return null
        // Songs are found by their own server id, not by a title search.
        val songs = (0 until arr.length()).mapNotNull { Library.song("n" + arr.getJSONObject(it).optString("id")) }
        val i = songs.indexOfFirst { it.id == "n" + q.optString("current") }
        if (songs.isEmpty() || i < 0) null
        else Saved(songs, i, q.optLong("position"),
            runCatching { Instant.parse(q.optString("changed")).toEpochMilli() }.getOrDefault(0L))
    }.getOrNull()

    /** A queue from the server: its songs, the one that was playing,
     *  the position, and when it was saved. */
    data class Saved(val songs: List<Song>, val index: Int, val position: Long, val at: Long)

    /** Save the queue to the server so another device can read it back:
     *  server songs from 50 behind to 150 ahead of the current one. */
    fun saveQueue(songs: List<Song>, index: Int, position: Long) {
        // Nothing is saved unless the current song is a server song. The window runs from index -
        // 50 to index + 150, clamped to the list: index 60 of 100 sends songs 10..99, server songs
        // only.
        val a = _account.value ?: return; val cur = songs.getOrNull(index)?.takeIf { it.server }?.id?.removePrefix("n") ?: return
        val lo = (index - 50).coerceAtLeast(0)
        val ids = songs.subList(lo, minOf(songs.size, index + 150)).filter { it.server }.map { "id" to it.id.removePrefix("n") }
        scope.launch {
            runCatching {
                // url is used directly so the client name can be QUEUE_CLIENT, which savedQueue
                // compares against changedBy. Only the connection outcome is used; the body is not
                // read.
                val c = URL(url(a, "savePlayQueue", *(ids + listOf("current" to cur, "position" to position)).toTypedArray(), client = QUEUE_CLIENT)).openConnection() as HttpURLConnection
                c.connectTimeout = 10_000; c.readTimeout = 30_000; c.setRequestProperty("User-Agent", AGENT)
                try { c.responseCode; reached() } catch (e: IOException) { failed(e) } finally { c.disconnect() }
            }
        }
    }
    /**
     * The client name that marks a queue as saved by this app.
     */
    private const val QUEUE_CLIENT = "inkmusic-desktop"

    /** Lyrics on demand. A failure to ask is null; a song with no
     *  lyrics is an empty string. Synced lyrics come back with
     *  [mm:ss.xx] stamps. */
    fun lyrics(s: Song): String? {
        // Null only when the request fails. No server id, no answer or no lyrics all give "". A
        // synced set is preferred to the first set.
        val a = _account.value ?: return null
        val id = idOf(s) ?: return ""
        val r = try { call(a, "getLyricsBySongId", "id" to id) } catch (e: Exception) { return null }
            ?: return ""
        val list = r.optJSONObject("lyricsList")?.optJSONArray("structuredLyrics")
            ?: return ""
        val all = (0 until list.length()).mapNotNull { list.optJSONObject(it) }
        val best = all.firstOrNull { it.optBoolean("synced") } ?: all.firstOrNull() ?: return ""
        val lines = best.optJSONArray("line") ?: return ""
        val offset = best.optLong("offset")
        return (0 until lines.length()).mapNotNull { lines.optJSONObject(it) }.joinToString("\n") { l ->
            val t = (l.optLong("start") - offset).coerceAtLeast(0)
            val stamp = if (best.optBoolean("synced"))
                String.format(Locale.US, "[%02d:%05.2f]", t / 60000, (t % 60000) / 1000.0) else ""
            stamp + l.optString("value")
        }
    }

    // A request URL signed with the account's token and salt.
    fun url(a: Account, method: String, vararg params: Pair<String, Any>, client: String = "inkmusic"): String {
        val auth = listOf("u" to a.user, "t" to a.token, "s" to a.salt, "v" to "1.16.1", "c" to client, "f" to "json")
        val q = (auth + params).joinToString("&") { "${it.first}=${URLEncoder.encode(it.second.toString(), "UTF-8")}" }
        return "${a.base}/rest/$method?$q"
    }

    /**
     * A non-2xx body is read from errorStream, so its subsonic-response is still returned. An
     * unparsable body gives null. IOExceptions reach failed and are rethrown for the caller to
     * handle.
     */
    internal fun call(a: Account, method: String, vararg params: Pair<String, Any>): JSONObject? {
        val c = (URL(url(a, method, *params)).openConnection() as HttpURLConnection).apply { connectTimeout = 10_000; readTimeout = 30_000; setRequestProperty("User-Agent", AGENT) }
        return try { val code = c.responseCode; reached(); val s = (if (code in 200..299) c.inputStream else c.errorStream) ?: return null
            runCatching { JSONObject(s.bufferedReader().use { it.readText() }).optJSONObject("subsonic-response") }.getOrNull() } catch (e: IOException) { failed(e); throw e } finally { c.disconnect() }
    }

    // True once, on a Mac, the server couldn't be routed to; the next
    // answer from the server clears it.
    val shut = MutableStateFlow(false)
    /**
     * Any answered request clears shut.
     */
    private fun reached() { if (shut.value) shut.value = false }
    /**
     * Only on a Mac, and only for a no-route error, by exception type or message; other failures
     * leave the flag as it is.
     */
    private fun failed(e: IOException) { if (!Home.mac) return
        if (e is NoRouteToHostException || e.message?.contains("No route to host", true) == true) shut.value = true }

    /**
     * The server's placeholder album name becomes an empty album.
     */
    private fun record(album: String) = if (album == "[Unknown Album]") "" else album

    /**
     * Lowercase hex with two digits per byte, so 0x0a gives "0a", as the token scheme expects.
     */
    private fun md5(s: String) = MessageDigest.getInstance("MD5").digest(s.toByteArray()).joinToString("") { "%02x".format(it) }
}
