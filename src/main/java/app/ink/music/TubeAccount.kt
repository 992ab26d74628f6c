/*
 * Keeps a YouTube sign-in and mirrors that account's library into state flows that other code
 * watches. start() loads the kept sign-in, fills the flows from the library file through
 * restore(), and then syncs once and every hour after that. sync() runs read() on the IO scope:
 * each part of the library is fetched on its own, failures are collected into problem and stale,
 * and everything is written back with keepLibrary(). Likes and playlist edits change the flows
 * straight away and then call out to YouTube. For pairing, await() starts a
 * one-connection-at-a-time server that answer() serves, and a successful /pair or /hand signs in
 * through take() and then calls stop().
 */
package app.ink.music

import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.security.KeyPair
import java.util.Calendar
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import javax.jmdns.JmDNS
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * the signed-in youtube account and its library.
 */
object TubeAccount {
    /**
     * name and handle, read from the kept sign-in or from t.who() during take().
     */
    data class Who(val name: String, val handle: String)

    /** the saved sign-in. */
    private val file = File(Home.dir, "youtube.json")

    /**
     * the library as last read, restored on a cold start.
     */
    private val library = File(Home.dir, "youtube-library.json")

    /**
     * null while signed out; start() and take() set it, and signOut() clears it.
     */
    val who = MutableStateFlow<Who?>(null)

    val playlists = MutableStateFlow<List<TubeAlbum>>(emptyList())

    /** liked songs, the latest first. */
    val liked = MutableStateFlow<List<Song>>(emptyList())

    val mixes = MutableStateFlow<List<TubeAlbum>>(emptyList())

    val uploads = MutableStateFlow<List<Song>>(emptyList())

    /** liked albums. */
    val records = MutableStateFlow<List<TubeAlbum>>(emptyList())

    val artists = MutableStateFlow<List<TubeArtist>>(emptyList())

    /**
     * new releases from the artists in the library.
     */
    val fresh = MutableStateFlow<List<TubeAlbum>>(emptyList())

    /**
     * the library shown is the old one: the last read found the sign-in gone.
     */
    val stale = MutableStateFlow(false)

    /**
     * what failed in the last read, named.
     */
    val problem = MutableStateFlow<String?>(null)

    /** uploads, kept in a file of their own. */
    private val uploadsFile = File(Home.dir, "youtube-uploads.json")

    /**
     * the SupervisorJob lets one failed launch fail without cancelling the others, including the
     * hourly sync loop.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** the sync in flight. a tap while it runs is no reason to do it again. */
    @Volatile
    private var syncing: Job? = null

    /**
     * the kept sign-in: cookie, visitor, sync and version, plus name and handle once take() has
     * kept it. tube() builds from it, and null means signed out.
     */
    @Volatile
    internal var auth: JSONObject? = null

    /** the ids of an uploads list, built once per list. */
    @Volatile
    private var uploadIds: Pair<List<Song>, Set<String>> = emptyList<Song>() to emptySet()

    /**
     * the cached id set is tied to one list object by identity (===), so after read() or restore()
     * assigns a new uploads list, the first call rebuilds the set, even when the new list holds
     * the same songs.
     */
    fun uploaded(id: String): Boolean {
        val now = uploads.value
        val (was, ids) = uploadIds
        if (was === now) return ids.contains(id)
        val set = now.mapTo(HashSet()) { it.id }
        uploadIds = now to set
        return set.contains(id)
    }

    /** when fresh was last read. */
    @Volatile
    private var freshAt = 0L

    /**
     * builds a new client on every call. An empty visitor or sync becomes null, and an empty
     * version falls back to the fixed default.
     */
    fun tube(): InnerTube? = auth?.let {
        InnerTube(
            it.optString("cookie"), it.optString("visitor").ifEmpty { null },
            it.optString("sync").ifEmpty { null }, it.optString("version").ifEmpty { "1.20251020.01.00" })
    }

    /** picks up a saved sign-in and its library. */
    fun start() {
        // when Local.on is set, nothing is loaded and no sync or hourly loop starts.
        if (Local.on) return
        // a missing or unparsable file leaves the account signed out and the flows empty.
        val o = runCatching { JSONObject(file.readText()) }.getOrNull() ?: return
        auth = o
        who.value = Who(o.optString("name"), o.optString("handle"))
        // restore() runs before the first sync so the kept library shows while the read is in
        // flight. The hourly loop calls sync(), which returns at once if a read is still running.
        restore()
        sync()
        scope.launch {
            while (true) {
                delay(3_600_000)
                sync()
            }
        }
    }

    /** the library as it was last kept. */
    private fun restore() {
        // a failure anywhere in this block ends restore() at that point, and flows set before the
        // failure keep their values. Nothing is logged when the file is absent, so a first start
        // stays quiet.
        runCatching {
            val o = JSONObject(library.readText())
            playlists.value = albums(o.optJSONArray("playlists"))
            mixes.value = albums(o.optJSONArray("mixes"))
            records.value = albums(o.optJSONArray("records"))
            fresh.value = albums(o.optJSONArray("fresh"))
            val p = o.optJSONArray("artists")
            // an artist without a name throws, which ends the whole restore. An empty face string
            // becomes null.
            artists.value = (0 until (p?.length() ?: 0)).map { p!!.getJSONObject(it) }.map {
                TubeArtist(it.getString("name"), it.optString("face").ifEmpty { null }, it.optString("id"))
            }
            val a = o.optJSONArray("liked")
            // a liked entry that songOf rejects is dropped, and the rest are kept.
            liked.value = (0 until (a?.length() ?: 0)).mapNotNull {
                runCatching { songOf(a!!.getJSONObject(it)) }.getOrNull()
            }
            if (liked.value.isNotEmpty()) Loved.putTube(liked.value)
            // uploads have a runCatching of their own, so a bad uploads file loses only uploads.
            // Each song read is also handed to YouTube::remember.
            runCatching {
                val u = JSONArray(uploadsFile.readText())
                uploads.value = (0 until u.length()).mapNotNull {
                    runCatching { songOf(u.getJSONObject(it)).also(YouTube::remember) }.getOrNull()
                }
            }.onFailure { if (uploadsFile.exists()) Log.d("youtube uploads: $it") }
        }.onFailure { if (library.exists()) Log.d("youtube library: $it") }
    }

    /**
     * writes every part but uploads. Null art and face are stored as empty strings, which albums()
     * and restore() turn back into null. A failed write is swallowed.
     */
    private fun keepLibrary() = runCatching {
        Home.write(
            library,
            JSONObject()
                .put("playlists", albumsJson(playlists.value))
                .put("mixes", albumsJson(mixes.value))
                .put("records", albumsJson(records.value))
                .put("fresh", albumsJson(fresh.value))
                .put("artists", JSONArray(artists.value.map {
                    JSONObject().put("name", it.name).put("face", it.face ?: "").put("id", it.id)
                }))
                .put("liked", JSONArray(liked.value.map { it.json() }))
                .toString()
        )
    }

    /**
     * reads the account in the background. fresh cuts a running read short and reads it all again.
     */
    fun sync(fresh: Boolean = false) {
        // with no sign-in, sync does nothing.
        if (tube() == null) return
        // a fresh sync cancels the running job and starts another. A plain sync returns if one is
        // still active.
        if (fresh) syncing?.cancel() else if (syncing?.isActive == true) return
        // tube() is called again inside the job, so a signOut() before the job starts makes it do
        // nothing.
        syncing = scope.launch { tube()?.let { read(it, fresh) } }
    }

    /**
     * what the artists in the library put out lately, newest first.
     */
    private fun freshFrom(t: InnerTube, people: List<TubeArtist>): List<TubeAlbum> {
        // this year's, and last year's too in january and february
        val now = Calendar.getInstance()
        // Calendar.MONTH starts at 0, so <= 1 means january or february. In month 1 of year Y,
        // since is Y-1; from month 2 on, it is Y.
        val since = if (now.get(Calendar.MONTH) <= 1) now.get(Calendar.YEAR) - 1
        else now.get(Calendar.YEAR)
        // a year written in the subtitle
        val year = Regex("\\b(19|20)\\d{2}\\b")
        // six threads fetch artists in parallel. shutdownNow in finally interrupts any task still
        // running when the results are gathered or the function throws.
        val pool = Executors.newFixedThreadPool(6)
        // results are read in submit order, each waiting up to 30 seconds, and a timeout or
        // failure counts as no albums for that artist. They are sorted by year, newest first; the
        // sort is stable, so one year keeps artist order. Duplicate urls are dropped and at most
        // 20 are kept.
        return try {
            // only the first 20 artists that have an id are asked.
            people.filter { it.id.isNotEmpty() }.take(20)
                .map { a ->
                    pool.submit(Callable {
                        // a failed fetch for one artist gives an empty list rather than failing
                        // the whole set.
                        runCatching { t.records(a.id) }.getOrElse { emptyList() }
                            .mapNotNull { al ->
                                val y = year.find(al.subtitle)?.value?.toInt() ?: return@mapNotNull null
                                // an album whose subtitle has no year is skipped, as is one older
                                // than since. At most three are kept per artist, in the order the
                                // records came back.
                                if (y < since) null else Triple(y, a.name, TubeAlbum(
                                    "https://music.youtube.com/browse/${al.id}",
                                    al.title, a.name, al.art))
                            }.take(3)
                    })
                }
                .flatMap { runCatching { it.get(30, TimeUnit.SECONDS) }.getOrElse { emptyList() } }
                .sortedByDescending { it.first }.map { it.third }.distinctBy { it.url }.take(20)
        } finally { pool.shutdownNow() }
    }

    /**
     * takes the first non-empty part of a " • " split that is neither a record type nor four
     * digits. "Album • Some Artist • 2023" gives "Some Artist"; if nothing qualifies, the result
     * is "".
     */
    private fun artistOf(subtitle: String): String = subtitle.split(" • ").map { it.trim() }
        .firstOrNull { it.isNotEmpty() && it !in setOf("Album", "Single", "EP") && !it.matches(Regex("\\d{4}")) } ?: ""

    /**
     * each part runs in its own runCatching, so a failed part leaves its flow with the old value
     * and the other parts still run. Returns true only when no part reported through trouble(); a
     * failed fresh read is only logged and does not count.
     */
    internal fun read(t: InnerTube, fresh: Boolean): Boolean {
        var ok = true
        var gone = false
        val problems = mutableListOf<String>()
        val signIn = auth
        // false once a sign-out or another sign-in has replaced the one this read began with.
        fun current() = auth === signIn
        // records one failed part. SignedOut sets gone and is named "signed out"; any other error
        // is named by its message or class, cut to 90 characters.
        fun trouble(what: String, e: Throwable) {
            ok = false
            if (e is InnerTube.SignedOut) gone = true
            Log.d("youtube $what: $e")
            val why = if (e is InnerTube.SignedOut) "signed out"
            else (e.message ?: e::class.simpleName ?: "failed").take(90)
            problems += "$what: $why"
        }
        runCatching {
            // the playlist url uses the id without its leading "VL". The artist shown is the
            // subtitle after the first " • ", or the whole subtitle when there is no such part.
            val v =
                t.items("FEmusic_liked_playlists", 200)
                    .filter { it.kind == InnerTube.Kind.PLAYLIST }
                    // the two built-in lists aren't shown as playlists
                    .filter { it.id != "VLLM" && it.id != "VLSE" }.map {
                        TubeAlbum(
                            "https://music.youtube.com/playlist?list=${it.id.removePrefix("VL")}",
                            it.title, it.subtitle.substringAfter(" • ", "").ifEmpty { it.subtitle }, it.art)
                    }
            if (current()) playlists.value = v
        }.onFailure { trouble("lists", it) }
        runCatching {
            // the liked list is replaced whole and handed to Loved, so both hold the same songs.
            val v =
                t.tracks("VLLM", LIKED_MOST).map { YouTube.song(it) }
            if (current()) {
                liked.value = v
                Loved.putTube(liked.value)
            }
        }.onFailure { trouble("liked", it) }
        runCatching {
            // keeps playlist items from home sections that either carry one of those id prefixes
            // or sit in a section whose title contains "mix". An item that shows up in several
            // sections is kept once.
            val v =
                t.home(12).flatMap { s -> s.items.filter { it.kind == InnerTube.Kind.PLAYLIST && (it.id.startsWith("VLRDTMAK") || it.id.startsWith("RDTMAK") || s.title.lowercase().contains("mix")) } }
                    .distinctBy { it.id }.map {
                        TubeAlbum("https://music.youtube.com/playlist?list=${it.id.removePrefix("VL")}", it.title, it.subtitle, it.art)
                    }
            if (current()) mixes.value = v
        } .onFailure { trouble("mixes", it) }

        runCatching {
            // an item counts as a record by its kind or by its id prefix, and the artist comes
            // from artistOf().
            val v =
                t.items("FEmusic_liked_albums").filter { it.kind == InnerTube.Kind.RECORD || it.id.startsWith("MPREb") }
                    .map {
                        TubeAlbum(
                            "https://music.youtube.com/browse/${it.id}",
                            it.title, artistOf(it.subtitle), it.art)
                    }
            if (current()) records.value = v
        }.onFailure { trouble("records", it) }
        runCatching {
            // the artists of the liked tracks when the artist page has none
            val live = corpus(t, "FEmusic_library_corpus_artists")
                .ifEmpty { corpus(t, "FEmusic_library_corpus_track_artists") }
            if (current()) artists.value = live.map { TubeArtist(it.title, it.art, it.id) }
        }.onFailure { trouble("artists", it) }

        // new releases at most every six hours, unless asked for fresh
        if (fresh || this.fresh.value.isEmpty() || System.currentTimeMillis() - freshAt > 6 * 3_600_000)
            // in this block the local fresh shadows the parameter, and this.fresh is the flow. An
            // empty result keeps the old list and leaves freshAt unchanged, so the next read tries
            // again.
            runCatching {
                val fresh = freshFrom(t, artists.value)
                if (fresh.isNotEmpty() && current()) {
                    this.fresh.value = fresh
                    freshAt = System.currentTimeMillis()
                }
            }.onFailure { Log.d("youtube fresh: $it") }
        // uploads at most every hour, unless asked for fresh
        if (fresh || !uploadsFile.exists() || System.currentTimeMillis() - uploadsFile.lastModified() >= 3_600_000)
            // the six-hour gate above uses freshAt, but this one-hour gate uses the uploads file's
            // modification time. If the write fails, the next read fetches uploads again.
            runCatching {
                val v = t.uploads().map { YouTube.song(it) }
                if (current()) {
                    uploads.value = v
                    Home.write(uploadsFile, JSONArray(uploads.value.map { it.json() }).toString())
                }
            }.onFailure { trouble("uploads", it) }
        // the library is written even after some parts failed, storing whatever the flows hold at
        // this point.
        if (!current()) return false
        keepLibrary()
        // a lost sign-in marks the library stale; only a whole read clears it
        if (gone) stale.value = true else if (ok) stale.value = false
        // all problems are joined with "; ", and problem is null when there were none.
        problem.value = problems.takeIf { it.isNotEmpty() }?.joinToString("; ")
        return ok
    }

    /**
     * changes the flow first, moving a liked song to the front. If there is no video id or the
     * rating call fails, the list goes back to what it was before this call.
     */
    fun like(s: Song, on: Boolean) {
        val t = tube() ?: return
        val was = liked.value
        liked.value = if (on) listOf(s) + was.filter { it.id != s.id }
        else was.filter { it.id != s.id }
        scope.launch {
            val id = videoOf(s)
            if (id == null || runCatching { t.rate(id, on) }.isFailure) liked.value = was
        }
    }

    /** the video id for a song, looked up when it isn't from youtube. */
    internal fun videoOf(s: Song): String? = (if (s.tube) s.id else YouTube.find(s.title, s.artist)?.id)?.removePrefix("y")

    /** the playlist id out of a playlist url. */
    fun listId(a: TubeAlbum): String = a.url.substringAfter("list=").substringBefore("&")

    /**
     * returns false when signed out, when the song has no video id, or when the call throws.
     */
    suspend fun addTo(list: TubeAlbum, s: Song): Boolean = withContext(Dispatchers.IO) {
        val t = tube() ?: return@withContext false
        val id = videoOf(s) ?: return@withContext false
        runCatching { t.addTo(listId(list), listOf(id)) }.isSuccess
    }

    suspend fun makePlaylist(name: String, s: Song): Boolean = makePlaylist(name, listOf(s))

    /**
     * songs without a video id are left out. The new list goes to the front of playlists, and the
     * library is kept at once.
     */
    suspend fun makePlaylist(name: String, songs: List<Song>): Boolean = withContext(Dispatchers.IO) {
        val t = tube() ?: return@withContext false
        val id = runCatching { t.makePlaylist(name, songs.mapNotNull { videoOf(it) }) }.getOrNull()
            ?: return@withContext false
        val list = TubeAlbum("https://music.youtube.com/playlist?list=$id", name, "ink", null)
        playlists.value = listOf(list) + playlists.value
        keepLibrary()
        true
    }

    /**
     * fire and forget: any failure, including in the video id lookup, is ignored.
     */
    fun played(s: Song) {
        val t = tube() ?: return
        scope.launch { runCatching { videoOf(s)?.let { t.played(it) } } }
    }

    /**
     * removes the kept files and clears every flow, and also empties Loved's YouTube list. auth is
     * cleared before cancelling, so no new sync can start in between.
     */
    fun signOut() {
        file.delete()
        auth = null
        library.delete()
        stale.value = false
        problem.value = null
        syncing?.cancel()
        uploadsFile.delete()
        who.value = null
        playlists.value = emptyList()
        liked.value = emptyList()
        mixes.value = emptyList()
        uploads.value = emptyList()
        records.value = emptyList()
        artists.value = emptyList()
        fresh.value = emptyList()
        Loved.putTube(emptyList())
    }

    fun cookie(): String? = auth?.optString("cookie")

    /** the sign-in, to hand to another device. */
    fun handover(): String? {
        // hands over only the four client fields. The receiving side's take() looks up the name
        // and handle itself.
        val a = auth ?: return null
        return JSONObject()
            .put("cookie", a.optString("cookie")).put("visitor", a.optString("visitor"))
            .put("sync", a.optString("sync")).put("version", a.optString("version"))
            .toString()
    }

    /** signs in from a handover and keeps it. */
    fun take(o: JSONObject): Who? {
        // a handover without a cookie is refused before any network call.
        val cookie = o.optString("cookie")
        if (cookie.isEmpty()) return null
        val t = InnerTube(
            cookie, o.optString("visitor").ifEmpty { null },
            o.optString("sync").ifEmpty { null }, o.optString("version").ifEmpty { "1.20251020.01.00" })
        // the sign-in is checked with t.who() before anything is kept; if that fails, nothing
        // changes and take() returns null.
        val w = t.who()?.let { Who(it.name, it.handle) } ?: return null
        val kept = JSONObject().put("cookie", cookie).put("visitor", o.optString("visitor"))
            .put("sync", o.optString("sync")).put("version", o.optString("version"))
            .put("name", w.name).put("handle", w.handle)
        // readable and writable by the owner only
        runCatching {
            // a failed write is ignored, and the sign-in still takes effect in memory below.
            Home.write(file, kept.toString())
            file.setReadable(false, false); file.setReadable(true, true)
            file.setWritable(false, false); file.setWritable(true, true)
        }
        auth = kept
        who.value = w
        stale.value = false
        // a fresh sync replaces any read started under the previous sign-in.
        sync(fresh = true)
        return w
    }

    /**
     * the host name up to its first dot, so "desk.local" gives "desk".
     */
    fun getName(): String = runCatching {
        InetAddress.getLocalHost().hostName.substringBefore(".")
    }.getOrElse { "this computer" }

    // pairing: a code on screen, and a small server for the other device to answer
    val code = MutableStateFlow<String?>(null)
    /**
     * "address:port" for the other device to reach; stop() sets it back to null.
     */
    val at = MutableStateFlow<String?>(null)
    val link = MutableStateFlow<String?>(null)
    internal var announcing: Process? = null
    internal var dns: List<JmDNS> = emptyList()
    /**
     * each pairing gets a new key pair, and the code shown comes from its public key. Port 0 lets
     * the system pick a free port. If binding fails, the code stays shown but no server runs.
     */
    fun await() {
        stop(); said.value = null
        val k = Handover.keys()
        code.value = Handover.code(k.public)
        val s = runCatching { ServerSocket(0) }.getOrNull() ?: return
        server = s
        // connections are answered one at a time on a daemon thread. Once the socket is closed,
        // accept throws and the loop ends.
        Thread({
            while (!s.isClosed)
                runCatching { s.accept() }.getOrNull()?.let { socket ->
                    runCatching { answer(socket, k) }; runCatching { socket.close() }
                } ?: break
        }, "handover").also { it.isDaemon = true }.start()
        // the address lookup, the link and its announcement run on the scope rather than on the
        // caller's thread.
        scope.launch { await(s) }
    }

    internal var server: ServerSocket? = null
    /** what the pairing said last. */
    val said = MutableStateFlow<String?>(null)

    /**
     * closing the server ends the accept loop in await(). The dns instances are taken out first
     * and closed on the scope, so stop() does not wait for them.
     */
    fun stop() {
        runCatching { server?.close() }; server = null
        announcing?.destroy(); announcing = null; at.value = null
        link.value = null
        dns.also { dns = emptyList() }.takeIf { it.isNotEmpty() }?.let { d ->
            scope.launch { d.forEach { j -> runCatching { j.close() } } }
        }
        code.value = null
    }

    /** one request: GET /hello, POST /pair or POST /hand. */
    private fun answer(k: Socket, keys: KeyPair) {
        // a read that stalls for 20 seconds throws, which ends this request.
        k.soTimeout = 20_000
        val input = k.getInputStream().buffered()
        // reads one byte at a time up to "\n" and drops "\r". The end of the stream also ends a
        // line, and each byte becomes one char in the range 0 to 255.
        fun line(): String {
            val b = StringBuilder()
            while (true) {
                val c = input.read()
                if (c < 0 || c == '\n'.code) break
                if (c != '\r'.code) b.append(c.toChar())
            }
            return b.toString()
        }
        // the request line split on spaces; its first two parts are the method and the path.
        val head = line().split(" ")
        var length = 0
        // headers are read until a blank line. Content-Length is matched without regard to case,
        // and a bad number counts as 0.
        while (true) {
            val h = line()
            if (h.isEmpty()) break
            if (h.lowercase().startsWith("content-length:"))
                length = h.substringAfter(":").trim().toIntOrNull() ?: 0
        }
        // the length is clamped to the range 0 to 64 KiB, and readNBytes returns fewer bytes if
        // the stream ends first.
        val body = input.readNBytes(length.coerceIn(0, 64 * 1024)).toString(Charsets.UTF_8)

        // chooses the handler by method and path together. Any other request gets 404 with an
        // empty object.
        val (status, reply) = when (head.getOrNull(0) to head.getOrNull(1)) {
            "GET" to "/hello" -> 200 to JSONObject()
                .put("key", Handover.encode(keys.public))
                .put("name", getName()).put("app", "ink music")
            "POST" to "/pair" -> runCatching {
                // the body is opened with our key pair and the sender's public key. The pairing is
                // recorded in SyncHub, and a YouTube sign-in goes through take() if one is
                // included. stop() runs half a second later on the scope, after this reply has
                // normally been written.
                val o = JSONObject(body)
                val theirs = Handover.decode(o.getString("key"))
                val hello = runCatching { Handover.open(keys, theirs, o.getString("iv"), o.getString("data")) }
                    .getOrElse { error("it couldn't be opened here, so it wasn't for this computer") }
                    .let(::JSONObject)
                SyncHub.paired(hello.getString("id"), hello.optString("name", "your phone"),
                    Handover.kept(keys, theirs))
                val w = hello.optJSONObject("youtube")?.let { take(it) }
                said.value = "paired with ${hello.optString("name", "your phone").lowercase()}" +
                        if (w != null) ", signed in as ${w.name.lowercase()}" else ""
                scope.launch { delay(500); stop() }
                200 to JSONObject().put("ok", true).put("name", getName())
                    .put("id", SyncHub.kept.id()).put("sync", SyncHub.port())
            }.getOrElse { e -> said.value = "that didn't work: ${e.message?.lowercase()}"; 400 to JSONObject().put("ok", false).put("why", e.message ?: "") }
            "POST" to "/hand" -> runCatching {
                val o = JSONObject(body)
                val hello = runCatching { Handover.open(keys, Handover.decode(o.getString("key")), o.getString("iv"), o.getString("data")) }
                    .getOrElse { error("it couldn't be opened here, so it wasn't for this computer") }
                    .let(::JSONObject)
                val w = take(hello) ?: error("youtube didn't know that sign-in")
                said.value = "signed in as ${w.name.lowercase()}"
                scope.launch { delay(500); stop() }
                200 to JSONObject().put("ok", true).put("name", getName())
            }.getOrElse { e -> said.value = "that didn't work: ${e.message?.lowercase()}"; 400 to JSONObject().put("ok", false).put("why", e.message ?: "") }
            else -> 404 to JSONObject()
        }
        // the status text is "OK" for 200 and "No" otherwise. The connection is closed after each
        // reply, so Connection: close is sent.
        val out = reply.toString().toByteArray()
        k.getOutputStream().run {
            write(("HTTP/1.1 $status ${if (status == 200) "OK" else "No"}\r\nContent-Type: application/json\r\n" +
                    "Content-Length: ${out.size}\r\nConnection: close\r\n\r\n").toByteArray())
            write(out); flush()
        }
    }

    /**
     * url and title are required, and a missing one throws. An empty art string becomes null.
     */
    private fun albums(a: JSONArray?) = (0 until (a?.length() ?: 0)).map { a!!.getJSONObject(it) }.map {
        TubeAlbum(it.getString("url"), it.getString("title"), it.optString("artist"), it.optString("art").ifEmpty { null })
    }

    /**
     * the inverse of albums(): a null art is written as "".
     */
    private fun albumsJson(l: List<TubeAlbum>) = JSONArray(l.map {
        JSONObject().put("url", it.url).put("title", it.title).put("artist", it.artist).put("art", it.art ?: "")
    })

    /** the artist channels on a library page. */
    private fun corpus(t: InnerTube, id: String) = t.items(id)
        .filter { it.kind == InnerTube.Kind.ARTIST && it.id.startsWith("UC") }
}
