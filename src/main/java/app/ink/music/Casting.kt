package app.ink.music

import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.cert.X509Certificate
import javax.jmdns.ServiceEvent
import javax.jmdns.ServiceListener
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManager
import javax.net.ssl.X509TrustManager
import kotlin.math.roundToInt
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import org.json.JSONArray
import org.json.JSONObject

/**
 * Finds Chromecasts and DLNA renderers on the network and plays through one,
 * speaking the Cast protocol itself.
 */
object Casting {
    private const val CONN = "urn:x-cast:com.google.cast.tp.connection"
    private const val BEAT = "urn:x-cast:com.google.cast.tp.heartbeat"
    private const val RECEIVER = "urn:x-cast:com.google.cast.receiver"
    private const val MEDIA = "urn:x-cast:com.google.cast.media"
    private const val APP = "CC1AD845"

    fun device(s: Speaker): Receiver.Device =
        with(s) { Receiver.Device(kind, address, maker, model, control, volumeControl, group) }

    /** A Chromecast or a DLNA renderer on the network. */
    data class Speaker(
        val key: String,
        val name: String,
        val group: Boolean,
        val address: InetSocketAddress,
        val model: String = "",
        /** "cast" or "dlna". */
        val kind: String = "cast",
        val control: String = "",
        val maker: String = "",
        val volumeControl: String = "",
    )

    private val HI_RES_MODELS = setOf("chromecast audio")

    private val said = File(Home.dir, "cast.json")

    private fun saidOf(key: String): Set<String> =
        runCatching {
            val arr = JSONObject(said.readText()).optJSONArray(key) ?: return@runCatching null
            (0 until arr.length()).map { arr.getString(it) }.toSet()
        }.getOrNull() ?: emptySet()

    /**
     * Whether the speaker takes the lossless version: true, false, or null
     * when that is not known yet. A refusal is final.
     */
    fun hiRes(s: Speaker): Boolean? = when {
        s.name in saidOf("refused") -> false
        s.model.lowercase() in HI_RES_MODELS -> true
        // Denon and Marantz renderers take the lossless version.
        s.kind == "dlna" && run {
            val m = s.maker.lowercase()
            "denon" in m || "marantz" in m
        } -> true
        // Remembered from an earlier play.
        s.name in saidOf("proven") -> true
        else -> null
    }

    private fun forget() {}

    /** Adds the speaker's name to the list under [key], from any thread. */
    private fun remember(s: Speaker, key: String) = main.post {
        runCatching {
            val json = runCatching { JSONObject(said.readText()) }.getOrNull() ?: JSONObject()
            json.put(key, JSONArray(saidOf(key) + s.name))
            Home.write(said, json.toString())
        }
        publish()
    }

    /** The speakers that have been found. */
    private val _speakers = MutableStateFlow<List<Speaker>>(emptyList())
    val speakers: StateFlow<List<Speaker>> = _speakers

    /** The speaker we are playing on. */
    private val _on = MutableStateFlow<Speaker?>(null)
    val on: StateFlow<Speaker?> = _on

    /** We asked for a speaker and have not heard back yet. */
    val connecting = MutableStateFlow(false)

    internal val main = MainPoster()

    /** One shared thread for sends and closes, off the caller's thread. */
    private val io = java.util.concurrent.Executors.newSingleThreadExecutor()

    /** Every speaker found, by key. */
    internal val found = HashMap<String, Speaker>()

    private var link: Remote? = null

    private var finding: javax.jmdns.JmDNS? = null

    /** The songs handed to the current speaker. */
    private var handed: List<Song> = emptyList()

    fun find() {
        Thread({
            if (finding == null) runCatching {
                val addr = Serve.address()?.let(InetAddress::getByName)
                val dns = if (addr != null) javax.jmdns.JmDNS.create(addr) else javax.jmdns.JmDNS.create()
                finding = dns
                dns.addServiceListener("_googlecast._tcp.local.", object : ServiceListener {
                    override fun serviceAdded(event: ServiceEvent) {
                        dns.requestServiceInfo(event.type, event.name)
                    }

                    override fun serviceRemoved(event: ServiceEvent) {
                        main.post { found.remove(event.name); publish() }
                    }

                    override fun serviceResolved(event: ServiceEvent) {
                        val info = event.info
                        val at = info.inet4Addresses.firstOrNull() ?: return
                        val speaker = Speaker(
                            key = event.name,
                            name = info.getPropertyString("fn")?.trim()?.takeIf { it.isNotEmpty() } ?: event.name,
                            group = info.port != 8009,
                            address = InetSocketAddress(at, info.port),
                            model = info.getPropertyString("md")?.trim().orEmpty(),
                        )
                        main.post { found[event.name] = speaker; publish() }
                    }
                })
            }
        }, "cast find").apply { isDaemon = true }.start()
        if (Home.mac && browsing == null)
            Thread({
                runCatching { browse() }.onFailure { Log.d("dns-sd: $it") }
            }, "cast find mac").apply { isDaemon = true }.start()

        Dlna.find { r -> main.post { found[r.key] = r; publish() } }
    }

    /** The dns-sd browse process on a Mac, kept so it can end. */
    @Volatile private var browsing: Process? = null

    /**
     * On a Mac, ask the system's dns-sd tool: once for names, and once more
     * for each name that appears.
     */
    private fun browse() {
        val p = ProcessBuilder("/usr/bin/dns-sd", "-B", "_googlecast._tcp", "local")
            .redirectErrorStream(true).start()
        browsing = p
        p.inputStream.bufferedReader().forEachLine { line ->
            // Add  2  4  Local  _googlecast._tcp.  Name Here
            val f = line.trim().split(Regex("\\s+"), limit = 7)
            if (f.size < 7 || f[5] != "_googlecast._tcp.") return@forEachLine
            val name = f[6].trim()
            when (f[1]) {
                "Add" -> Thread({
                    runCatching { lookUp(name) }.onFailure { Log.d("dns-sd $name: $it") }
                }, "cast look up").apply { isDaemon = true }.start()
                "Rmv" -> main.post { found.remove(name); publish() }
            }
        }
    }

    /** Resolves one name with dns-sd into a speaker. */
    private fun lookUp(name: String) {
        val p = ProcessBuilder("/usr/bin/dns-sd", "-L", name, "_googlecast._tcp", "local")
            .redirectErrorStream(true).start()
        try {
            val lines = p.inputStream.bufferedReader()
            var host: String? = null
            var port = 0
            val deadline = System.currentTimeMillis() + 5000
            Thread({ runCatching { Thread.sleep(5000); p.destroy() } }, "cast look up end").apply { isDaemon = true }.start()
            while (System.currentTimeMillis() < deadline) {
                val line = lines.readLine() ?: break
                val m = Regex("can be reached at (\\S+?)\\.?:(\\d+)").find(line)
                if (m != null) {
                    host = m.groupValues[1]; port = m.groupValues[2].toInt(); continue
                }
                val h = host ?: continue
                // Key=Value (Key=Value) ... fn=Living Room md=Chromecast
                val txt = Regex("(\\w+)=((?:\\\\.|\\S)*)").findAll(line).associate {
                    it.groupValues[1] to it.groupValues[2].replace(Regex("\\\\(.)"), "$1")
                }
                val addr = InetAddress.getAllByName(h).filterIsInstance<java.net.Inet4Address>().firstOrNull()
                    ?: return
                val speaker = Speaker(
                    key = name,
                    name = txt["fn"]?.trim()?.takeIf { it.isNotEmpty() } ?: name,
                    group = port != 8009,
                    address = InetSocketAddress(addr, port),
                    model = txt["md"]?.trim().orEmpty(),
                )
                main.post { found[name] = speaker; publish() }
                return
            }
        } finally {
            p.destroy()
        }
    }

    fun stopFinding() {
        browsing?.destroy()
        browsing = null
    }

    internal fun publish() {
        // A device that answers Cast and UPnP at the same address is one
        // device: keep the Cast one.
        val castAt = found.values.filter { it.kind == "cast" }.map { it.address.address }.toSet()
        _speakers.value = found.values
            .filter { it.kind == "cast" || it.address.address !in castAt }
            .sortedWith(compareBy({ it.group }, { it.kind != "cast" }, { it.name.lowercase() }))
    }

    /** Start playing [queue] at [index] on [to]. */
    fun play(to: Speaker, queue: List<Song>, index: Int, at: Long) {
        if (queue.isEmpty()) return
        link?.close()
        handed = queue.drop(index.coerceIn(queue.indices)).take(100)
        Serve.start(to.address.address)
        _on.value = to
        connecting.value = true
        Player.pauseHere(handed)

        // The first stream takes as long to open as to begin playing, so open
        // it now and the speaker finds it waiting.
        handed.first().takeIf { it.tube }?.let { song ->
            Thread { runCatching { YouTube.stream(song.id, true) } }.start()
        }
        val remote: Remote = if (to.kind == "dlna") Dlna.Link(to, handed, at) else Link(to, handed, at)
        remote.open()
        link = remote

        // Hand over the first hundred; extend() passes on the rest.
        queue.drop(index + 100).takeIf { it.isNotEmpty() }?.let { extend(it) }
    }

    /** Move what is playing to another speaker. */
    fun moveTo(to: Speaker) {
        val old = link ?: return
        val song = Player.now.value?.song
        val i = song?.let { s -> handed.indexOfFirst { it.id == s.id }.takeIf { it >= 0 } } ?: 0
        val q = handed
        old.stopThere()
        play(to, q, i, Player.position.value.toLong())
    }

    fun playNext(s: Song) {
        val link = link ?: return
        val current = Player.now.value?.song?.id?.let { id -> handed.indexOfFirst { it.id == id } } ?: -1
        handed = handed.take(current + 1) + s + handed.drop(current + 1)
        Player.showCastQueue(handed)
        link.playNext(s)
    }

    /** Hand the speaker's queue back to the local player. */
    fun bringBack() {
        val old = link ?: return
        val now = Player.now.value
        val song = now?.song
        val i = song?.let { s -> handed.indexOfFirst { it.id == s.id }.takeIf { it >= 0 } } ?: 0
        val at = Player.position.value.toLong()
        val playing = now?.playing ?: false
        val q = handed
        old.stopThere()
        end()
        if (q.isNotEmpty()) Player.takeBack(q, i, at, playing)
    }

    private fun end() {
        link?.close(); link = null; volume.value = null; _on.value = null; connecting.value = false
        Player.castEnded()
    }

    fun toggle() { Player.now.value?.let { link?.toggle(it.playing) } }
    fun next() { link?.next() }
    fun previous() { link?.previous() }
    fun seek(ms: Long) { link?.seek(ms) }

    /** The speaker's volume, between 0 and 1 in 0.05 steps; null when unknown. */
    val volume = MutableStateFlow<Float?>(null)
    /** The quality of what the current speaker plays, as text. */
    val quality = MutableStateFlow("")
    /** When the volume was last set here. */
    private var volumeSetAt = 0L
    fun setVolume(level: Float) {
        val o = link ?: return
        val v = (level.coerceIn(0f, 1f) * 20).roundToInt() / 20f
        volumeSetAt = SystemClock.elapsedRealtime()
        volume.value = v
        o.volume(v)
    }

    /** A volume heard by a speaker's link, handled on the main thread. */
    internal fun heard(r: Remote, level: Float) = main.post { if (link === r) heardVolume(level) }

    /** What the speaker answers when asked. Believed, unless a tap is still
     *  settling or it is already saying the same thing. */
    private fun heardVolume(v: Float) {
        if (SystemClock.elapsedRealtime() - volumeSetAt < 1500) return
        if (volume.value == v) return
        volume.value = v
    }
    fun jump(index: Int) {
        val s = _on.value ?: return
        val q = handed
        if (index in q.indices) play(s, q, index, 0L)
    }

    fun extend(songs: List<Song>) {
        val by = link ?: return
        // Songs already handed over are not handed again.
        val had = handed.map { it.id }.toHashSet()
        val fresh = songs.filter { it.id !in had }
        if (fresh.isEmpty()) return
        handed = handed + fresh
        Player.showCastQueue(handed)
        by.extend(fresh)
    }

    /** We heard from our speaker: stop waiting. The quality name lands with
     *  it, never a tick before. */
    internal fun show(n: Now?) = main.post {
        if (link == null) return@post
        connecting.value = false
        n?.quality?.let { quality.value = it }
        n?.let { Player.showCast(it) }
    }

    /** The speaker's link was lost: end the cast if it is still ours. */
    internal fun lost(r: Remote) = main.post { if (link === r) end() }


    // --- the speaker's protocol, over TLS ---------------------------------

    /** The commands a speaker link answers. */
    interface Remote {
        fun open()
        fun close()
        fun toggle(playing: Boolean)
        fun next()
        fun previous()
        fun seek(ms: Long)
        fun stopThere()
        fun volume(level: Float) {}
        fun extend(songs: List<Song>) {}
        fun playNext(s: Song) {}
    }

    /** A Cast speaker, spoken to over TLS. */
    private class Link(
        val to: Speaker,
        first: List<Song>,
        val at: Long,
        /** Take over a speaker already playing: only adopt its session,
         *  never load ours over it. */
        val joining: Boolean = false,
    ) : Remote {
        /** The queue we were handed; grown as songs are added. */
        @Volatile private var queue = first
        @Volatile private var open = true

        @Volatile private var socket: javax.net.ssl.SSLSocket? = null
        private var out: java.io.DataOutputStream? = null
        @Volatile private var transport: String? = null
        @Volatile private var session = 0
        /** The receiver app session, for a STOP on command. */
        @Volatile private var appSession: String? = null
        /** Whether our queue is on the speaker, or adopted when joining. */
        private var loaded = joining
        /** A takeover only retries once the speaker has been heard. */
        @Volatile private var heard = false
        /** The last request id used. */
        private var requests = 10
        private var current: Song? = queue.firstOrNull()
        /** Whether lossless files are sent; dropped once the speaker fails
         *  on one. */
        @Volatile private var lossless = hiRes(to) != false
        private var duration = 0L

        /** The speaker closed our app, or refused the first load. */
        @Volatile private var over = false

        /** The speaker played out the whole queue. */
        @Volatile private var finished = false

        /** Songs not yet sent to the speaker. */
        private var pending: List<Song> = emptyList()
        private var handedOver = 0
        /** The item the speaker says it is on; a song played next goes in
         *  after it. */
        @Volatile private var currentItem = 0
        /** Items to insert once the speaker has named its item ids. */
        @Volatile private var waiting: List<JSONObject> = emptyList()

        override fun open() {
            Thread({ run() }, "cast ${to.name}").apply { isDaemon = true }.start()
        }

        override fun toggle(playing: Boolean) = command(if (playing) "PAUSE" else "PLAY")
        override fun next() = command("QUEUE_UPDATE") { put("jump", 1) }
        override fun previous() = command("QUEUE_UPDATE") { put("jump", -1) }
        override fun seek(ms: Long) = command("SEEK") { put("currentTime", ms / 1000.0) }
        override fun close() {
            open = false
            val s = socket ?: return
            io.execute { runCatching { s.close() } }
        }

        private fun run() {
            var tries = 0
            while (open) {
                val began = SystemClock.elapsedRealtime()
                try {
                    talk()
                } catch (e: Exception) {
                    Log.d("${to.name}: $e")
                }
                // No retry once closed, finished, never loaded, or a takeover
                // that never heard the speaker.
                if (!open || over || !loaded || joining && !heard) break
                // A line that held a minute resets the count.
                if (SystemClock.elapsedRealtime() - began > 60_000) tries = 0
                if (++tries > 5) break
                Log.d("${to.name}: lost, again in ${tries}s ($tries of 5)")
                runCatching { socket?.close() }
                Thread.sleep(1000L * tries)
                transport = null
            }
            // Gave up while still wanted: end the cast.
            if (open) main.post { if (link === this) end() }
        }

        private fun talk() {
            val s = tls.socketFactory.createSocket() as javax.net.ssl.SSLSocket
            socket = s
            Log.d("${to.name}: connecting to ${to.address}")
            s.connect(to.address, 5000)
            s.soTimeout = 6000
            val input = java.io.DataInputStream(s.inputStream.buffered())
            out = java.io.DataOutputStream(s.outputStream)

            send("receiver-0", CONN, JSONObject().put("type", "CONNECT"))
            // A loaded or adopted speaker is asked for its status; otherwise
            // our app is launched.
            if (loaded) send("receiver-0", RECEIVER,
                JSONObject().put("type", "GET_STATUS").put("requestId", ++requests))
            else send("receiver-0", RECEIVER,
                JSONObject().put("type", "LAUNCH").put("appId", APP).put("requestId", 1))

            // Each silent read sends a ping; three in a row end the line.
            var quiet = 0
            while (open) {
                val (ns, body) = try {
                    read(input)
                } catch (e: java.net.SocketTimeoutException) {
                    if (++quiet > 2) { Log.d("${to.name}: silent, let go"); return }
                    send("receiver-0", BEAT, JSONObject().put("type", "PING"))
                    continue
                }
                quiet = 0
                val m = runCatching { JSONObject(body) }.getOrNull() ?: continue
                when (m.optString("type")) {
                    "PING" -> send("receiver-0", BEAT, JSONObject().put("type", "PONG"))
                    // A failed first load ends the link, unless a lossless server song is still to
                    // be tried without lossless.
                    "LOAD_FAILED", "LOAD_CANCELLED" -> {
                        Log.d("${to.name}: ${m.optString("type")} ${body.take(300)}")
                        if (session == 0 && !(lossless && current?.server == true)) { over = true; return }
                    }
                    "INVALID_REQUEST", "LAUNCH_ERROR" -> Log.d("${to.name}: ${body.take(300)}")
                    "CLOSE" -> {
                        // Only a close from our transport counts.
                        if (m.optString("sourceId") == transport) {
                            Log.d("${to.name}: closed")
                            over = true
                            forget()
                            return
                        }
                    }
                    "RECEIVER_STATUS" -> receiver(m.optJSONObject("status"))
                    "MEDIA_STATUS" -> if (ns == MEDIA) media(m.optJSONArray("status")?.optJSONObject(0))
                    // The ids of the speaker's queue, in order, answering askIds().
                    "QUEUE_ITEM_IDS" -> inserted(m.optJSONArray("itemIds"))
                }
            }
        }

        private fun receiver(status: JSONObject?) {
            val apps = status?.optJSONArray("applications") ?: org.json.JSONArray()
            val ours = (0 until apps.length()).map { apps.getJSONObject(it) }
                .firstOrNull { it.optString("appId") == APP }
            Log.d("${to.name}: receiver " +
                (0 until apps.length()).joinToString { apps.getJSONObject(it).optString("displayName") } +
                " (ours ${ours != null}, loaded $loaded)")
            // Any receiver status counts as having heard the speaker.
            heard = true
            // The speaker's volume, passed on to the main thread.
            status?.optJSONObject("volume")?.takeIf { it.has("level") }?.let { v ->
                val level = v.optDouble("level").toFloat()
                main.post { if (link === this) heardVolume(level) }
            }
            if (ours == null) {
                // Our app is gone from a speaker we loaded: end the cast.
                if (loaded) {
                    open = false
                    forget()
                    main.post { if (link === this) end() }
                }
                return
            }
            appSession = ours.optString("sessionId")
            val t = ours.optString("transportId")
            if (t != transport) {
                transport = t
                send(t, CONN, JSONObject().put("type", "CONNECT"))
                // A new transport of a loaded queue is asked for its media status.
                if (loaded) send(t, MEDIA, JSONObject().put("type", "GET_STATUS").put("requestId", ++requests))
            }
            if (!loaded) {
                // First sight of our app: load the queue.
                loaded = true
                load(t, queue, at)
            }
        }

        /** Hand over first, top up in the quiet after. */
        @Synchronized private fun load(t: String, songs: List<Song>, from: Long) {
            pending = songs
            // songs already handed over
            handedOver = queue.size - songs.size
            // A live station goes alone.
            val live = songs.firstOrNull()?.station == true
            val items = chunk(if (live) 1 else Int.MAX_VALUE)
            val first = items.optJSONObject(0)?.optJSONObject("media")
            val head = first?.let { "${it.optString("contentType")} ${it.optString("contentId").substringBefore('?').take(80)}" }
            Log.d("${to.name}: queue of ${items.length()} of ${songs.size}, the first $head")
            send(t, MEDIA, JSONObject().put("type", "QUEUE_LOAD").put("requestId", ++requests)
                .put("items", items).put("startIndex", 0)
                .put("currentTime", if (live) 0.0 else from / 1000.0).put("repeatMode", "REPEAT_OFF"))
        }

        /** Top up when the queue is nearly played out. */
        @Synchronized private fun nearEnd() {
            val c = current ?: return
            if (pending.isNotEmpty() && queue.indexOf(c) >= handedOver - 3) more()
        }

        /** New songs to play: onto a speaker still going, or a quiet one. */
        @Synchronized override fun extend(songs: List<Song>) {
            queue = queue + songs
            if (finished) {
                val t = transport ?: return
                finished = false
                current = songs.first()
                io.execute { runCatching { load(t, songs, 0L) } }
            } else {
                pending = pending + songs
                // Topped up from the io thread.
                io.execute { runCatching { nearEnd() } }
            }
        }

        @Synchronized override fun playNext(s: Song) {
            val at = current?.let { queue.indexOf(it) } ?: -1
            queue = queue.take(at + 1) + s + queue.drop(at + 1)
            if (!loaded) return
            if (finished) {
                // Nothing is playing: tell the speaker straight away.
                val t = transport ?: return
                finished = false
                this.current = s
                io.execute { runCatching { load(t, queue.drop(at + 1), 0L) } }
                return
            }
            // Not handed over yet: it goes first among the pending songs.
            if (at + 1 >= handedOver) {
                pending = listOf(s) + pending
                handedOver = at + 1
                io.execute { runCatching { more() } }
                return
            }

            // Already on the speaker's queue: insert it once the speaker
            // names its item ids.
            val item = item(s) ?: return
            handedOver++
            waiting = listOf(item) + waiting
            if (session != 0) io.execute { runCatching { askIds() } }
        }

        private fun askIds() {
            val t = transport ?: return
            send(t, MEDIA, JSONObject().put("type", "QUEUE_GET_ITEM_IDS")
                .put("mediaSessionId", session).put("requestId", ++requests))
        }

        /** The speaker named its items: insert what is waiting after the one
         *  it plays now. */
        @Synchronized private fun inserted(ids: org.json.JSONArray?) {
            val t = transport ?: return
            if (waiting.isEmpty() || ids == null) return
            val all = (0 until ids.length()).map { ids.optInt(it) }
            val before = all.indexOf(currentItem).takeIf { it >= 0 }?.let { all.getOrNull(it + 1) }
            val body = JSONObject().put("type", "QUEUE_INSERT").put("requestId", ++requests)
                .put("mediaSessionId", session).put("items", org.json.JSONArray(waiting))
            if (before != null) body.put("insertBefore", before)
            waiting = emptyList()
            Log.d("${to.name}: play next, before item $before")
            send(t, MEDIA, body)
        }

        /** The queue entry naming one of ours: where it comes from, and the
         *  tag that says whose it is. */
        private fun item(s: Song): JSONObject? {
            val u = Serve.url(s, lossless) ?: return null
            val md = JSONObject().put("metadataType", 3).put("title", s.title)
                .put("artist", s.artist).put("albumName", s.album).put("albumArtist", s.albumArtist)
            Serve.art(s)?.let { md.put("images", JSONArray().put(JSONObject().put("url", it))) }
            return JSONObject().put("autoplay", true).put("preloadTime", 8)
                .put("media", JSONObject().put("contentId", u)
                    .put("streamType", if (s.station) "LIVE" else "BUFFERED")
                    .put("contentType", Serve.type(s, lossless))
                    .put("metadata", md)
                    .put("customData", JSONObject().put("id", s.id)))
        }

        /** The next items to hand over; fewer than asked for once they would
         *  pass 40000 characters. */
        private fun chunk(most: Int = Int.MAX_VALUE): JSONArray {
            val out = JSONArray()
            var size = 0
            while (pending.isNotEmpty() && out.length() < most) {
                val s = pending.first()
                val v = item(s)
                if (v != null) {
                    val bytes = v.toString().length
                    if (out.length() > 0 && size + bytes > 40000) return out
                    out.put(v)
                    size += bytes
                }
                pending = pending.drop(1)
                handedOver++
            }
            return out
        }

        /** Give the speaker what it is short of, without telling it to begin. */
        @Synchronized private fun more() {
            val t = transport ?: return
            // No media session yet: nothing to insert into.
            if (session == 0) return
            if (pending.isEmpty()) return
            val items = chunk()
            if (items.length() == 0) return
            Log.d("${to.name}: ${items.length()} more added, ${pending.size} still to come")
            send(t, MEDIA, JSONObject().put("type", "QUEUE_INSERT").put("requestId", ++requests)
                .put("mediaSessionId", session).put("items", items))
        }

        private fun media(st: JSONObject?) {
            if (st == null) return
            session = st.optInt("mediaSessionId", session)
            currentItem = st.optInt("currentItemId", currentItem)
            // Items waiting to be inserted need the speaker's item ids.
            if (waiting.isNotEmpty() && session != 0) askIds()
            st.optJSONObject("media")?.let { m ->
                m.optJSONObject("customData")?.optString("id")?.let { id ->
                    queue.firstOrNull { it.id == id }?.let { current = it }
                }
                duration = (m.optDouble("duration", 0.0) * 1000).toLong()
            }
            // Top up when near the end of what was handed over.
            nearEnd()
            val state = st.optString("playerState")
            val reason = st.optString("idleReason")
            // Finished only when the last song of the queue ran out.
            if (state == "IDLE" && reason == "FINISHED" && current == queue.lastOrNull()) finished = true
            else if (state == "PLAYING" || state == "BUFFERING") finished = false
            Log.d("${to.name}: $state $reason")
            val s = current
            // The speaker failed on the lossless file: note the refusal for a
            // hi-res song and reload from here without lossless.
            if (state == "IDLE" && reason == "ERROR" && lossless && s != null && s.server) {
                lossless = false
                if (s.hiRes) remember(to, "refused")
                val t = transport ?: return
                load(t, queue.drop(queue.indexOf(s).coerceAtLeast(0)), 0L)
                return
            }
            // It plays a hi-res original: remember that.
            if (state == "PLAYING" && lossless && s != null && s.server && s.hiRes && hiRes(to) == null) remember(to, "proven")
            val ok = s ?: return
            val playing = state == "PLAYING" || state == "BUFFERING"
            show(Now(ok, ok.title, ok.artist, ok.album, if (duration > 0) duration else ok.duration,
                (st.optDouble("currentTime", 0.0) * 1000).toLong(), SystemClock.elapsedRealtime(),
                playing, state == "PLAYING", queue.indexOf(ok).coerceAtLeast(0), queue.size, to.name, Serve.quality(ok, lossless)))
        }

        fun command(type: String, more: JSONObject.() -> Unit = {}) {
            val t = transport ?: return
            // Sent from the io thread, never the caller's.
            io.execute {
                runCatching {
                    val body = JSONObject().put("type", type).put("mediaSessionId", session).put("requestId", ++requests)
                    body.more(); send(t, MEDIA, body)
                }
            }
        }

        override fun volume(level: Float) = io.execute {
            runCatching {
                val body = JSONObject().put("type", "SET_VOLUME").put("volume", JSONObject().put("level", level))
                body.put("requestId", ++requests)
                send("receiver-0", RECEIVER, body)
            }
        }

        override fun stopThere() {
            val a = appSession ?: return
            io.execute { runCatching { send("receiver-0", RECEIVER, JSONObject().put("type", "STOP").put("sessionId", a).put("requestId", ++requests)) } }
        }

        private fun send(to: String, ns: String, body: JSONObject) {
            val b = java.io.ByteArrayOutputStream()
            fun varint(v: Long) {
                var n = v
                do { var x = (n and 0x7F).toInt(); n = n ushr 7; if (n != 0L) x = x or 0x80; b.write(x) } while (n != 0L)
            }
            fun text(field: Int, s: String) {
                val bytes = s.toByteArray()
                varint((field shl 3 or 2).toLong()); varint(bytes.size.toLong()); b.write(bytes)
            }
            varint((1 shl 3 or 0).toLong()); varint(0)
            text(2, "sender-inkmusic"); text(3, to); text(4, ns)
            varint((5 shl 3 or 0).toLong()); varint(0)
            text(6, body.toString())
            val s = out ?: return
            synchronized(s) { s.writeInt(b.size()); b.writeTo(s); s.flush() }
        }

        private fun read(input: java.io.DataInputStream): Pair<String, String> {
            val n = input.readInt()
            check(n in 0..262144) { "frame" }
            val f = ByteArray(n); input.readFully(f)
            var pos = 0
            fun varint(): Long {
                var v = 0L; var shift = 0
                while (true) { val c = f[pos++].toInt(); v = v or ((c and 0x7F).toLong() shl shift); if (c and 0x80 == 0) break; shift += 7 }
                return v
            }
            var ns = ""; var body = ""
            while (pos < n) {
                val key = varint().toInt()
                when (key and 7) {
                    0 -> varint()
                    2 -> {
                        val take = varint().toInt()
                        val s = String(f, pos, take); pos += take
                        when (key ushr 3) {
                            4 -> ns = s
                            6 -> body = s
                        }
                    }
                    else -> error("wire")
                }
            }
            return ns to body
        }
    }

    /** Cast speakers present certificates nobody signed, so any is accepted:
     *  the line is encrypted but not authenticated. */
    private val tls by lazy {
        SSLContext.getInstance("TLS").apply {
            init(null, arrayOf<TrustManager>(object : X509TrustManager {
                override fun checkClientTrusted(chain: Array<out X509Certificate>?, authType: String?) {}
                override fun checkServerTrusted(chain: Array<out X509Certificate>?, authType: String?) {}
                override fun getAcceptedIssuers(): Array<X509Certificate> = arrayOf()
            }), null)
        }
    }
}
