/*
 * Runs this device's side of peer sync. A small HTTP server on a daemon thread reads each request,
 * passes sealed bodies to Sync to check, and answers /now, /wait, /watch, /do and /sync. The side
 * object holds the callbacks Sync uses to read and change local state: the queue, loves, lists,
 * accounts and introduced peers. Peers' play reports collect in household, and elsewhere picks the
 * best of them into theirs. Long polls on /wait sleep on the handing monitor, which steer and
 * handTo wake after they store a command or a hand-over time.
 */
package app.ink.music

import java.io.BufferedInputStream
import java.io.File
import java.net.HttpURLConnection
import java.net.ServerSocket
import java.net.Socket
import java.net.URL
import java.util.concurrent.ConcurrentHashMap
import javax.jmdns.JmDNS
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay

/** Keeps this device in step with its paired devices: it serves a small HTTP endpoint,
 *  answers their requests and tells them what plays here. The machinery lives in [Sync]. */
object SyncHub {
    /**
     * Built over Home.dir, it holds the paired peers, our own id, hand-over times and loves. peers
     * mirrors kept.peers() and is reassigned after every change to kept.
     */
    val kept = Sync.Kept(Home.dir)
    val peers = MutableStateFlow(kept.peers())
    /**
     * The offer picked from other devices' reports. elsewhere recomputes it after each report, and
     * it is null when no other device has reported a queue.
     */
    val theirs = MutableStateFlow(null as Continue.Offer?)
    /**
     * SupervisorJob stops one failed launch from cancelling the others. The IO dispatcher suits
     * work that blocks on sockets, monitors and files.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Non-null only between listen and stop. listen checks it so it never opens a second socket.
     */
    private var server: ServerSocket? = null
    internal var announcing: Process? = null
    internal var dns: JmDNS? = null
    /** When the queue here was last put down; starts at the saved queue's write time. */
    @Volatile var playedAt = runCatching { File(Home.dir, "queue.json").lastModified() }.getOrDefault(0L)
    /**
     * Read through side.resumedAt(). Nothing in this object writes it.
     */
    @Volatile var resumedAt = 0L
    /** While a peer's love is being applied, it is not reported back as ours. */
    @Volatile private var applying = false
    /**
     * Per-device play reports keyed by device id. elsewhere reads their entries, and /watch waits
     * on their version.
     */
    val household = Sync.Household()
    /** Wakes peers waiting on /wait. */
    val handing = Object()
    /** Commands kept for peers that poll /wait. */
    private val asked = ConcurrentHashMap<String, String>()
    /** The phone to hand our music over to, and when that was asked. */
    @Volatile internal var handTo: Pair<String, Long>? = null
    /** Library songs by title and artist, with the song list they were built from. */
    private var byKey: Pair<List<Song>, Map<String, Song>>? = null
    /**
     * Ids of peers whose last wanted list included youtube. Only these peers receive our account
     * from youtube().
     */
    private val askedYoutube = ConcurrentHashMap.newKeySet<String>()

    /**
     * Callbacks Sync calls while it answers /sync and publishes. Each one reads or changes app
     * state on Sync's behalf.
     */
    val side = object : Sync.Side {
        override val dir get() = Home.dir

        override val name get() = TubeAccount.getName()

        /** Our id and album for a song the peer describes, if we have it. */
        override fun mine(line: JSONObject) = (Library.song(line.optString("id"))
            ?: byKey()[Sync.songKey(line.optString("title"), line.optString("artist"))])
            ?.let { song -> JSONObject().put("id", song.id).put("record", song.albumId) }

        /** What is playing here: part of the queue around the current song, and where we sit in it. */
        override fun now(): JSONObject? {
            val q = Player.queue.value
            if (q.isEmpty()) return null
            val n = Player.now.value
            // With no current song, the window is built around the start of the queue.
            val index = n?.index ?: 0
            // The window runs from up to 50 songs before the current one to 250 after, clipped to
            // the queue. In a 400-song queue, index 30 sends songs 0 to 279 with index 30, and
            // index 120 sends songs 70 to 369 with index 50.
            val a = (index - 50).coerceAtLeast(0)
            val b = minOf(q.size, index + 250)
            return JSONObject()
                .put("queue", JSONArray(q.subList(a, b).map { wire(it) }))
                .put("index", index - a)
                .put("position", Player.position.value)
                .put("playing", n?.playing ?: false)
                .put("at", playedAt)
        }

        override fun loved(key: String, on: Boolean, song: JSONObject) {
            // Returns early when the song cannot be resolved or is already in the wanted state, so
            // a repeated message does not flip it back.
            val local = resolve(song) ?: return
            if ((local.id in Loved.ids.value) == on) return
            // applying is cleared in finally, so a failing toggle cannot leave local loves
            // unrecorded from then on.
            applying = true
            try { Loved.toggle(local) } finally { applying = false }
        }

        override fun lists(): JSONObject = HereLists.syncPart(::wire)

        override fun takeLists(part: JSONObject) {
            // Lists are taken only once Library.read is true, so resolve has library songs to
            // match against.
            if (Library.read.value) HereLists.takeSync(part, ::resolve)
        }

        override fun wanted(peer: Sync.Peer, what: List<String>) {
            // Each call replaces the last choice, so a list without youtube withdraws the peer.
            if ("youtube" in what) askedYoutube.add(peer.id) else askedYoutube.remove(peer.id)
        }

        override fun youtube(peer: Sync.Peer): String? =
            if (peer.id in askedYoutube) TubeAccount.handover() else null

        override fun takeYoutube(auth: String) {
            // Text that is not JSON is dropped without effect.
            val f = runCatching { JSONObject(auth) }.getOrNull() ?: return
            // Same cookie as ours: nothing to take.
            if (f.optString("cookie") == TubeAccount.cookie()) return
            TubeAccount.take(f)
        }

        override fun takeSpotify(pass: String) = SpotifyHanded.take(pass)

        override fun introduced(list: JSONArray) {
            // Peers a hub introduced; ones we know directly are left alone.
            val mine = SyncHub.kept.id()
            for (i in 0 until list.length()) {
                val row = list.optJSONObject(i) ?: continue
                val id = row.optString("id")
                val key = row.optString("key")
                val at = row.optString("at")
                if (id.isEmpty() || key.isEmpty() || id == mine) continue
                val had = SyncHub.kept.peers().firstOrNull { it.id == id }
                // A peer known directly, with hub false, is never overwritten by an introduction.
                if (had != null && !had.hub) continue
                // A hub peer is skipped when its key matches and the new at either has no colon or
                // equals the stored one. With the same key, a different host:port is rewritten,
                // while an empty at is not.
                if (had != null && had.key == key && (!at.contains(':') || had.at == at)) continue
                // seen carries over from the existing entry, and an empty at keeps the old
                // address.
                kept.put(Sync.Peer(id, row.optString("name"), key, seen = had?.seen ?: 0L,
                    at = at.ifEmpty { had?.at ?: "" }, hub = true))
            }
            // peers is refreshed and publish runs once after the whole list, not once per row.
            peers.value = kept.peers()
            publish()
        }

        /** Starts the service a peer signed us in to. */
        override fun signedIn(what: String) {
            when (what) {
                "listenbrainz" -> ListenBrainz.start(Home.dir)
                "lastfm" -> LastFm.start(Home.dir)
                "server" -> Server.start()
            }
        }

        override fun heardChanged() {
            Listened.read()
        }

        override fun podcastsChanged() {
            // Runs on scope rather than in Sync's caller.
            scope.launch { Podcasts.refresh() }
        }

        /** A peer's report of what plays there. */
        override fun theirs(peer: Sync.Peer, now: JSONObject?) {
            // Same two steps as live: store the report, then recompute the offer.
            household.put(peer.id, peer.name, now)
            theirs.value = elsewhere()
        }

        override fun resumedAt(): Long = resumedAt

        override fun stop() {
            // Pauses only when playing, since toggle would otherwise start playback.
            if (Player.now.value?.playing == true) Player.toggle()
        }
    }

    fun start() {
        scope.launch { quiet() }
        scope.launch { answers() }
        scope.launch { world() }
        // The server opens only when at least one peer is paired; otherwise paired opens it later.
        if (peers.value.isNotEmpty()) listen()
    }

    /** Each new song, start or pause here is stamped, saved to the server and published. */
    private suspend fun quiet() {
        val first = Ref.BooleanRef().apply { element = true }
        Player.now.map { it?.song?.id to (it?.playing == true) }.distinctUntilChanged()
            .collect(StartCollector(first, Ref.BooleanRef()))
    }

    /** Offers the queue another device left on your server. */
    private suspend fun answers() = OfferSync().run()

    /** Tells the paired devices what plays here, on a timer. */
    private suspend fun world() = PublishLoop().run()

    /** Sends a peer a command. A hub peer is told directly; any other gets it kept
     *  for when it next waits on us. */
    fun steer(peer: String, what: String) {
        val p = kept.peers().firstOrNull { it.id == peer }
        // An unknown peer id falls through and has its command kept, like a non-hub peer.
        if (p?.hub == true) {
            scope.launch { post(p.at, "/do", Sync.reply(p, JSONObject().put("do", what))) }
            return
        }
        // Only the latest command per peer is kept, so an earlier one not yet polled is replaced.
        asked[peer] = what
        // Wakes every /wait holder. Each one rechecks its own peer's condition, and the others go
        // back to waiting.
        synchronized(handing) { handing.notifyAll() }
    }

    fun handTo(phone: String) {
        val at = System.currentTimeMillis()
        handTo = phone to at
        publish()
        // The wake runs on scope after handTo is stored. If a newer call has replaced it by then,
        // this one wakes nobody.
        scope.launch {
            // Only the latest hand wakes the waiting phones.
            if (handTo?.second != at) return@launch
            synchronized(handing) { handing.notifyAll() }
            expireHandTo(at)
        }
    }

    fun publish() {
        scope.launch { publishSnapshot() }
    }

    /**
     * Returns the response text only for status 200. Any other status, a timeout or a connection
     * failure gives null, and the 3 s connect and 5 s read limits bound a call to an unreachable
     * peer.
     */
    internal fun post(at: String, path: String, body: String): String? = runCatching {
        val c = (URL("http://$at$path").openConnection() as HttpURLConnection).apply {
            connectTimeout = 3000; readTimeout = 5000; requestMethod = "POST"; doOutput = true
        }
        try {
            c.outputStream.use { it.write(body.toByteArray()) }
            if (c.responseCode == 200) c.inputStream.bufferedReader().readText() else null
        } finally { c.disconnect() }
    }.getOrNull()

    /**
     * Stores the peer's report, then recomputes theirs from every stored report.
     */
    private fun live(peer: Sync.Peer, now: JSONObject?) {
        household.put(peer.id, peer.name, now)
        theirs.value = elsewhere()
    }

    /** The newest queue another device reported, preferring one that is playing. */
    private fun elsewhere(): Continue.Offer? {
        val mine = kept.id()
        // Our own entry, and entries whose now has no queue, are left out.
        val shared = household.entries().filter {
            it.optString("id") != mine && it.optJSONObject("now")?.optJSONArray("queue") != null
        }
        // A device playing out loud wins over one paused.
        val out = shared.filter { it.optJSONObject("now")?.optBoolean("playing") == true }
            .maxByOrNull { it.optLong("heard") } ?: shared.maxByOrNull { it.optLong("heard") } ?: return null
        val now = out.getJSONObject("now")
        // now is copied before positionAt is added, so the stored report stays unchanged. The
        // offer's seen is set to the same time.
        return Continue.offer(out.optString("name"), JSONObject(now.toString()).put("positionAt", out.optLong("heard")),
            ::resolve, out.optString("id"))?.copy(seen = out.optLong("heard"))
    }

    fun paired(id: String, name: String, key: String) {
        kept.put(Sync.Peer(id, name, key, seen = System.currentTimeMillis(), at = "paired"))
        peers.value = kept.peers()
        // listen returns at once if the server is already open.
        listen()
    }

    fun forget(id: String) {
        kept.forget(id)
        peers.value = kept.peers()
        // Closing when no peers remain matches start, which listens only when there are peers.
        if (peers.value.isEmpty()) stop()
    }

    fun loved(s: Song, on: Boolean) {
        // Loves applied from a peer (applying) and station songs are not recorded. The key is
        // built from title and artist.
        if (!applying && !s.station) {
            kept.putLove(Sync.songKey(s.title, s.artist), on, System.currentTimeMillis(), wire(s))
        }
    }

    /**
     * The bound port while listening; otherwise the fixed port listen tries first.
     */
    fun port(): Int = server?.localPort ?: 47823

    /** Opens the sync port, or any free one when it is taken, and serves it on a daemon thread. */
    @Synchronized
    private fun listen() {
        if (server != null) return
        // Falls back to port 0, meaning any free port, when the fixed port cannot be bound. If
        // both fail, server stays null and a later call can try again.
        val s = runCatching { ServerSocket(47823) }.getOrNull()
            ?: runCatching { ServerSocket(0) }.getOrNull()
            ?: return
        server = s
        Thread({
            while (!s.isClosed) {
                // accept throws once stop closes the socket, which ends the loop.
                val k = runCatching { s.accept() }.getOrNull() ?: break
                // Each connection is answered on scope, and the socket is closed when answer
                // returns or throws.
                scope.launch { answerAndClose(k) }
            }
        }, "sync").apply { isDaemon = true }.start()
        // The service is announced on scope, outside the lock. A failure leaves dns null.
        scope.launch { registerDns(s) }
    }

    fun close() {
        stop()
    }

    @Synchronized
    private fun stop() {
        runCatching { server?.close() }
        server = null
        announcing?.destroy()
        announcing = null
        val d = dns
        dns = null
        // dns is cleared while holding the lock, but the close runs on scope, so stop does not
        // block on it.
        if (d != null) scope.launch { stopDns(d) }
    }

    /** Answers one HTTP request from a peer. */
    internal fun answer(k: Socket) {
        /** Reads one line, without its line ending. */
        fun line(input: BufferedInputStream): String {
            // Reads byte by byte and turns each byte into one char, dropping \r. End of stream
            // also ends a line, so a cut-off request yields empty lines.
            val b = StringBuilder()
            while (true) {
                val c = input.read()
                if (c < 0 || c == '\n'.code) break
                if (c != '\r'.code) b.append(c.toChar())
            }
            return b.toString()
        }

        // A 30 s read timeout bounds how long a silent peer can keep this coroutine reading its
        // request.
        k.soTimeout = 30000
        val input = k.getInputStream().buffered()
        // Splits the request line on spaces into method at 0 and path at 1. A missing part becomes
        // null and falls to 404.
        val first = line(input).split(" ")
        var length = 0
        while (true) {
            val h = line(input)
            if (h.isEmpty()) break
            // Header names match without regard to case. An unparsable Content-Length counts as 0,
            // and the last one given wins.
            if (h.lowercase().startsWith("content-length:")) length = h.substringAfter(":").trim().toIntOrNull() ?: 0
        }
        // The length is clamped to 0 through 64 MiB. readNBytes returns fewer bytes if the stream
        // ends first.
        val body = String(input.readNBytes(length.coerceIn(0, 64 * 1024 * 1024)), Charsets.UTF_8)
        // In each handler, unsealed returning null answers 403 and any exception answers 400.
        val (status, reply) = when (first.getOrNull(0) to first.getOrNull(1)) {
            "POST" to "/now" -> runCatching {
                Sync.unsealed(kept, body)?.let { (peer, m) ->
                    live(peer, m.optJSONObject("now"))
                    peers.value = kept.peers()
                    // The reply gives the time a hand-over to this peer was last recorded.
                    200 to Sync.reply(peer, JSONObject().put("handed", kept.handedAt(peer.id)))
                } ?: (403 to "{}")
            }.getOrElse { 400 to "{}" }
            "POST" to "/wait" -> runCatching {
                Sync.unsealed(kept, body)?.let { (peer, m) ->
                    val since = m.optLong("since")
                    // since is the hand-over time the peer last saw, and the request is held for
                    // up to 25 s.
                    val until = System.currentTimeMillis() + 25000
                    // Holds the request until something is handed or asked, or time runs out.
                    synchronized(handing) {
                        while (kept.handedAt(peer.id) <= since && asked[peer.id] == null &&
                            System.currentTimeMillis() < until
                        ) {
                            // The wait lasts at least 1 ms, because wait(0) would sleep with no
                            // limit. The loop rechecks after every wake, whether notified or timed
                            // out.
                            handing.wait(maxOf(1L, until - System.currentTimeMillis()))
                        }
                    }
                    // The kept command is removed as it is returned, so it is delivered once; an
                    // empty do means there is none.
                    200 to Sync.reply(peer, JSONObject().put("handed", kept.handedAt(peer.id))
                        .put("do", asked.remove(peer.id) ?: ""))
                } ?: (403 to "{}")
            }.getOrElse { 400 to "{}" }
            "POST" to "/watch" -> runCatching {
                Sync.unsealed(kept, body)?.let { (peer, m) ->
                    val v = household.await(m.optLong("since"), 25000L)
                    200 to Sync.reply(peer, JSONObject().put("version", v).put("devices", household.snapshot()))
                } ?: (403 to "{}")
            }.getOrElse { 400 to "{}" }
            "POST" to "/do" -> runCatching {
                Sync.unsealed(kept, body)?.let { (peer, m) ->
                    val on = Player.now.value?.playing ?: false
                    // Unknown commands do nothing but still get ok. Volume moves by 5 either way,
                    // and take accepts the sent queue only when an offer can be built from it.
                    when (m.optString("do")) {
                        "previous" -> Player.previous()
                        "louder" -> Player.volume(Player.volume.value + 5)
                        "next" -> Player.next()
                        "play" -> if (!on) Player.toggle()
                        "seek" -> Player.seek(m.optLong("ms"))
                        "take" -> m.optJSONObject("now")
                            ?.let { Continue.offer(peer.name, it, ::resolve) }
                            ?.let(Continue::take)
                        "pause" -> if (on) Player.toggle()
                        "quieter" -> Player.volume(Player.volume.value - 5)
                    }
                    // Publishes after every command so peers see the new state.
                    publish()
                    200 to Sync.reply(peer, JSONObject().put("ok", true))
                } ?: (403 to "{}")
            }.getOrElse { 400 to "{}" }
            "POST" to "/sync" -> runCatching {
                // Sync.answer gets the caller's IP joined to our listening port. A null result
                // means the request was refused.
                val r = Sync.answer(side, kept, body,
                    "${k.inetAddress.hostAddress}:${server?.localPort ?: 47823}")
                peers.value = kept.peers()
                if (r == null) 403 to "{}" else 200 to r
            }.getOrElse {
                Log.d("sync: $it")
                400 to "{}"
            }
            else -> 404 to "{}"
        }
        // Writes a minimal HTTP/1.1 response with Connection close, since each socket answers one
        // request. Every status but 200 carries the reason No.
        val out = reply.toByteArray()
        with(k.getOutputStream()) {
            write(("HTTP/1.1 $status ${if (status == 200) "OK" else "No"}" +
                "\r\nContent-Type: application/json\r\nContent-Length: ${out.size}" +
                "\r\nConnection: close\r\n\r\n").toByteArray())
            write(out)
            flush()
        }
    }

    /**
     * Songs sent to peers in now, loves and lists all go through this.
     */
    fun wire(s: Song): JSONObject =
        Sync.song(s.id, s.title, s.artist, s.album, s.albumId, s.albumArtist, s.duration, s.art)

    /** Library songs by title and artist, rebuilt only when the song list changes. */
    private fun byKey(): Map<String, Song> {
        val songs = Library.songs.value
        // === compares list identity: a new list from Library.songs rebuilds the map, and the same
        // list reuses it. For duplicate keys, associateBy keeps the last song.
        byKey?.takeIf { it.first === songs }?.let { return it.second }
        return songs.associateBy { Sync.songKey(it.title, it.artist) }.also { byKey = songs to it }
    }

    /** Our song for a peer's description: by id, then by title and artist; a YouTube song
     *  is made from the description, a station is looked up among the curated ones. */
    fun resolve(o: JSONObject): Song? {
        val id = o.optString("id")
        val title = o.optString("title")
        val artist = o.optString("artist")
        Library.song(id)?.let { return it }
        byKey()[Sync.songKey(title, artist)]?.let { return it }
        // An empty albumId falls back to the id and an empty albumArtist to the artist. The new
        // song goes to YouTube.remember before it is returned.
        if (id.startsWith("y")) {
            return Song(id, "", title, artist, o.optString("album"),
                o.optString("albumId").ifEmpty { id },
                o.optString("albumArtist").ifEmpty { artist },
                o.optLong("duration"), 1, 0, 0,
                source = "youtube",
                art = o.optString("art").ifEmpty { null }).also(YouTube::remember)
        }
        if (id.startsWith("s")) {
            // A station id that is not among the curated stations gives null.
            return Stations.curated().firstOrNull { it.song.id == id }?.song
        }
        // Any other unmatched song gives null; loved, for one, then returns without change.
        return null
    }
}

/*
 * Decides whether another device's playback should be offered or shown here, and draws it.
 * continueOffer and remoteNow both read SyncHub.theirs and Player.now, and both compare the
 * offer's at against SyncHub.playedAt. continueOffer takes only offers without a peer and honours
 * Continue.dismissed; ContinueHere renders these. remoteNow takes only offers with a peer, and
 * RemoteBar renders them with transport buttons that act on the other device through
 * SyncHub.steer. Both views resume playback locally through Continue.take.
 */
@Composable
fun continueOffer(): Continue.Offer? {
    val o by SyncHub.theirs.collectAsState()
    val now by Player.now.collectAsState()
    val dismissed by Continue.dismissed.collectAsState()
    val offer = o ?: return null
    // Offers with a peer are left to remoteNow, and nothing is offered while local playback is
    // running.
    if (offer.peer.isNotEmpty() || now?.playing == true) return null
    // dismissed holds the at of the last offer declined with "not now", so only a strictly newer
    // offer shows again.
    if (offer.at <= dismissed) return null
    // The offer must be newer than the last local play: with playedAt 100, an offer at 100 gives
    // null and one at 101 is returned.
    return if (offer.at > SyncHub.playedAt) offer else null
}

@Composable
fun ContinueHere(o: Continue.Offer) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        val source = remember { MutableInteractionSource() }
        Box(Modifier.size(72.dp).clickable(interactionSource = source, indication = null,
            onClick = felt { Continue.take(o) })) {
            CoverOf(o.song, o.song.album.ifEmpty { o.song.title }, Modifier.fillMaxSize(), px = 200)
        }
        Spacer(Modifier.width(18.dp))
        Column(Modifier.weight(1f)) {
            BasicText("${if (o.playing) "playing now on " else "on "}${o.from}"
                    + (if (o.device.isNotEmpty()) " · on ${o.device.lowercase()}" else ""),
                style = pixel(12.sp, Ink.mid))
            BasicText(o.song.title.uppercase(), maxLines = 1, overflow = TextOverflow.Ellipsis, style = headline(22.sp))
            BasicText(o.song.artist.lowercase(), maxLines = 1, overflow = TextOverflow.Ellipsis, style = pixel(13.sp, Ink.mid))
        }
        Spacer(Modifier.width(18.dp))
        Word("CONTINUE HERE", touch = 8.dp, style = headline(20.sp)) { Continue.take(o) }
        Spacer(Modifier.width(24.dp))
        // Storing o.at makes continueOffer hide this offer and every offer whose at is equal or
        // older.
        Word("not now", touch = 8.dp, style = pixel(13.sp, Ink.mid)) { Continue.dismissed.value = o.at }
    }
}

@Composable
fun remoteNow(): Continue.Offer? {
    val o by SyncHub.theirs.collectAsState()
    val now by Player.now.collectAsState()
    val offer = o ?: return null
    if (now?.playing == true || offer.peer.isEmpty()) return null
    // A live offer shows even if it is older than the last local play; a non-live one must be
    // newer.
    if (!offer.live && offer.at <= SyncHub.playedAt) return null
    // A non-live offer that still claims to be playing is shown as paused, through a copy with
    // playing = false.
    return if (offer.playing && !offer.live) offer.copy(playing = false) else offer
}

@Composable
fun RemoteBar(o: Continue.Offer, onArtist: (String) -> Unit, onOpen: () -> Unit = {}) {
    val cover = app.ink.music.rememberCover(o.song, 300)
    // Keyed on o, the loop restarts when a new offer arrives and re-reads positionNow every 500 ms
    // while the bar stays composed.
    val pos by androidx.compose.runtime.produceState(o.positionNow(), o) {
        while (true) { value = o.positionNow(); delay(500) }
    }
    val len = o.length

    Column(Modifier.fillMaxWidth().background(Ink.black)
        .padding(start = SIDE, end = SIDE, bottom = 14.dp)) {
        Box(Modifier.fillMaxWidth().padding(bottom = 8.dp).height(1.dp).background(Ink.line)) {
            // The fill is pos/len of the width, so pos 30000 with len 120000 fills a quarter.
            // coerceIn keeps overshoot at full width, and stations or zero length draw no fill.
            if (len > 0 && !o.song.station) Box(Modifier.fillMaxWidth((pos.toFloat() / len).coerceIn(0f, 1f)).height(1.dp)
                .background(cover?.accent ?: Ink.ink))
        }
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Opens(Modifier.size(72.dp), onOpen) { CoverOf(o.song, o.song.album.ifEmpty { o.song.title }, Modifier.fillMaxSize()) }
            Spacer(Modifier.width(16.dp))
            Column(Modifier.weight(1f)) {
                Word(o.song.title.uppercase(), style = headline(20.sp), onClick = onOpen)
                Spacer(Modifier.height(4.dp))
                Word(o.song.artist.lowercase(), style = pixel(12.sp, Ink.mid)) {
                    // Tapping the artist on a station does nothing. Otherwise it passes
                    // albumArtist, or when that is blank the first name before ", ", so "A, B"
                    // gives "A".
                    if (!o.song.station) onArtist(o.song.albumArtist.ifBlank { o.song.artist.substringBefore(", ") })
                }
                BasicText((if (o.playing) "playing on " else "paused on ") + o.from
                    + (if (o.device.isNotEmpty()) " · on ${o.device.lowercase()}" else ""),
                    style = pixel(12.sp, Ink.ink), maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
            Row(horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.CenterVertically) {
                // These buttons never touch the local player; each sends a command string to the
                // peer, with play or pause picked from the peer's last reported state.
                Pixel(BACK, "back, there", Ink.mid, cell = 3.dp) { SyncHub.steer(o.peer, "previous") }
                Pixel(if (o.playing) PAUSE else PLAY, if (o.playing) "pause, there" else "play, there",
                    Ink.ink, cell = 3.dp) { SyncHub.steer(o.peer, if (o.playing) "pause" else "play") }
                Pixel(NEXT, "next, there", Ink.mid, cell = 3.dp) { SyncHub.steer(o.peer, "next") }
            }
            Spacer(Modifier.width(24.dp))
            // Stations have no length, so "live" replaces the elapsed/total clock.
            BasicText(if (o.song.station) "live" else "${clock(pos)} / ${clock(len)}",
                modifier = Modifier.widthIn(min = 96.dp), style = pixel(12.sp, Ink.mid))
            Word("CONTINUE HERE", style = headline(16.sp), touch = 10.dp,
                modifier = Modifier.padding(start = 12.dp)) { Continue.take(o) }
        }
    }
}
