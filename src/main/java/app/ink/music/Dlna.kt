/*
 * Finds DLNA/UPnP media renderers and plays a song queue on one of them. find sends an SSDP search
 * on a background thread, fetches each new renderer's device description, and reports it as a
 * Casting.Speaker whose AVTransport and RenderingControl URLs are resolved up front. Link then
 * drives that speaker: open plays the first track and polls transport state and position every
 * second, while user commands run one at a time on its executor. Both threads share the @Volatile
 * queue fields, and every speaker call goes through soap, which posts a SOAP envelope and returns
 * the raw XML reply.
 */
package app.ink.music

import androidx.compose.runtime.internal.StabilityInferred
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.SocketTimeoutException
import java.net.URL
import java.util.concurrent.Executors

// DLNA/UPnP renderers: found by SSDP multicast, driven by SOAP over HTTP.
// Plays to them and queues the next track ahead (SetNextAVTransportURI).

object Dlna {

    private const val AVT = "urn:schemas-upnp-org:service:AVTransport:1"
    private const val RC = "urn:schemas-upnp-org:service:RenderingControl:1"
    /**
     * Appended as the fourth field of each track's protocolInfo in didl, so every offered resource
     * carries the same flags.
     */
    private const val SEEKABLE = "DLNA.ORG_OP=01;DLNA.ORG_CI=0;DLNA.ORG_FLAGS=01700000000000000000000000000000"

    /**
     * Returns at once; discovery runs on a daemon thread for about four seconds and calls found
     * from that thread once per new device. Any exception ends the search quietly.
     */
    fun find(found: (Casting.Speaker) -> Unit) {
        Thread({
            val seen = HashSet<String>()
            runCatching {
                DatagramSocket().use { sock ->
                    sock.soTimeout = 1000
                    val ask = ("M-SEARCH * HTTP/1.1\r\n" +
                        "HOST: 239.255.255.250:1900\r\n" +
                        "MAN: \"ssdp:discover\"\r\n" +
                        "MX: 2\r\n" +
                        "ST: urn:schemas-upnp-org:device:MediaRenderer:1\r\n\r\n").toByteArray()
                    val group = InetAddress.getByName("239.255.255.250")
                    // The M-SEARCH is sent twice because UDP multicast can drop a single packet.
                    repeat(2) { sock.send(DatagramPacket(ask, ask.size, group, 1900)) }
                    val end = SystemClock.elapsedRealtime() + 4000
                    val buf = ByteArray(4096)
                    while (SystemClock.elapsedRealtime() < end) {
                        val p = DatagramPacket(buf, buf.size)
                        try { sock.receive(p) } catch (_: SocketTimeoutException) { continue }
                        val text = String(p.data, 0, p.length)
                        val url = Regex("(?im)^location:\\s*(\\S+)").find(text)?.groupValues?.get(1) ?: continue
                        // Devices are deduplicated by their LOCATION URL, so repeated replies from
                        // the same device fetch its description only once.
                        if (!seen.add(url)) continue
                        // The description is fetched synchronously, so a slow device delays the
                        // handling of later replies.
                        describe(url)?.let { found(it) }
                    }
                }
            }
        }, "dlna find").apply { isDaemon = true }.start()
    }

    /**
     * Returns null when the device has no friendlyName, has no service whose serviceType contains
     * AVTransport, or when any fetch or URL parse throws. Control URLs are resolved against
     * URLBase, or against the description's own location when URLBase is absent.
     */
    private fun describe(location: String): Casting.Speaker? = runCatching {
        val xml = get(location)
        val name = unescape(tag(xml, "friendlyName")).ifEmpty { return null }
        val service = Regex("<service>(.*?)</service>", RegexOption.DOT_MATCHES_ALL).findAll(xml)
            .map { it.groupValues[1] }
            .firstOrNull { tag(xml, "serviceType", it).contains("AVTransport") } ?: return null
        val base = URL(tag(xml, "URLBase").ifEmpty { location })
        val control = URL(base, tag(xml, "controlURL", service)).toString()
        val rendering = Regex("<service>(.*?)</service>", RegexOption.DOT_MATCHES_ALL).findAll(xml)
            .map { it.groupValues[1] }.firstOrNull { tag(xml, "serviceType", it).contains("RenderingControl") }
            ?.let { URL(URL(tag(xml, "URLBase").ifEmpty { location }), tag(xml, "controlURL", it)).toString() } ?: ""
        val u = URL(location)
        Casting.Speaker(
            "dlna:" + tag(xml, "UDN").ifEmpty { location },
            name,
            false,
            InetSocketAddress(u.host, u.port.takeIf { it > 0 } ?: 80),
            unescape(tag(xml, "modelName")),
            "dlna",
            control,
            unescape(tag(xml, "manufacturer")),
            rendering
        )
    }.getOrNull()

    private fun get(url: String): String {
        val c = (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = 4000
            readTimeout = 4000
        }
        return try {
            c.inputStream.bufferedReader().use { it.readText() }
        } finally {
            c.disconnect()
        }
    }

    /**
     * Returns the trimmed text of the first <name>...</name> in within, or an empty string. It
     * only matches an element written without attributes or a namespace prefix and without child
     * elements.
     */
    private fun tag(xml: String, name: String, within: String = xml): String =
        Regex("<$name>([^<]*)</$name>").find(within)?.groupValues?.get(1)?.trim().orEmpty()

    /**
     * & is replaced first so that the entities added afterwards are not escaped a second time.
     */
    private fun esc(s: String) = s.replace("&", "&amp;").replace("<", "&lt;")
        .replace(">", "&gt;").replace("\"", "&quot;")

    /**
     * &amp; is decoded last so that "&amp;lt;" becomes "&lt;" and not "<".
     */
    private fun unescape(s: String) = s.replace("&lt;", "<").replace("&gt;", ">")
        .replace("&quot;", "\"").replace("&apos;", "'").replace("&amp;", "&")

    /**
     * Parses H:MM:SS[.fff] into milliseconds; anything without exactly three parts, or that fails
     * to parse, gives 0. Example: "1:02:03.5" gives (3600+120)*1000 + 3500 = 3723500.
     */
    private fun ms(t: String): Long = runCatching {
        val p = t.trim().split(':')
        if (p.size != 3) return 0
        ((p[0].toLong() * 3600 + p[1].toLong() * 60) * 1000) + (p[2].toDouble() * 1000).toLong()
    }.getOrDefault(0L)

    /**
     * Formats milliseconds as H:MM:SS, dropping fractions and clamping negatives to 0:00:00.
     * Example: 3723500 gives 3723 s, which is "1:02:03".
     */
    private fun clock(ms: Long): String {
        val s = (ms / 1000).coerceAtLeast(0)
        return "%d:%02d:%02d".format(s / 3600, s / 60 % 60, s % 60)
    }

    /**
     * Plays a queue of songs on one DLNA speaker. It starts at the first song, at offset at in
     * milliseconds, and reports progress through Casting.show until it is closed or lost.
     */
    class Link(private val to: Casting.Speaker, first: List<Song>, private val at: Long) : Casting.Remote {

        /**
         * Cleared by close, by repeated poll failures, or when the speaker is found playing
         * something else; the poll loop exits when this is false.
         */
        @Volatile
        private var open = true
        /**
         * Runs user commands one at a time, away from the caller and the poll thread.
         */
        private val io = Executors.newSingleThreadExecutor()

        // Whether to serve lossless streams; decided once per link.
        private val lossless = Casting.hiRes(to) == true

        @Volatile
        private var queue = first

        @Volatile
        private var urls = first.map { Serve.url(it, lossless, true).orEmpty() }

        @Volatile
        private var index = 0

        /**
         * Index of the song last sent with SetNextAVTransportURI, or -1. It stops poll from
         * sending the same next track every second.
         */
        @Volatile
        private var nextSet = -1

        /**
         * Transport state from the previous poll, used to spot the change from PLAYING or
         * TRANSITIONING to STOPPED.
         */
        @Volatile
        private var lastState = ""
        @Volatile
        private var position = 0L
        /**
         * Local clock base: clockPos is the position at time clockAt. It is used to estimate
         * progress while the speaker reports TRANSITIONING.
         */
        @Volatile
        private var clockPos = 0L
        @Volatile
        private var clockAt = 0L
        private var stuckSince = 0L
        /**
         * Index of the track that already got a Play nudge, so each track is nudged at most once.
         */
        private var nudged = -1
        private var misses = 0

        /**
         * Resets the local clock to from at the current time and clears the stuck timer. It is
         * called on every track start and every seek.
         */
        private fun timeFrom(from: Long) {
            clockPos = from
            clockAt = SystemClock.elapsedRealtime()
            stuckSince = 0
        }

        /**
         * If the first start fails, the thread ends without polling. After that it polls once a
         * second, and more than five consecutive failed polls mark the link lost.
         */
        override fun open() {
            Thread({
                if (!start(0, at)) return@Thread
                while (open) {
                    SystemClock.sleep(1000)
                    if (!open) break
                    runCatching { poll() }.onFailure {
                        misses++
                        if (misses > 5) {
                            open = false
                            Casting.lost(this)
                        }
                    }
                }
            }, "dlna ${to.name}").apply { isDaemon = true }.start()
        }

        override fun close() {
            open = false
            // Stops the executor from taking new commands. Commands already queued still run, and
            // the poll loop ends at its next check of open.
            io.shutdown()
        }

        /**
         * Loads song i on the speaker, plays it, seeks if needed and queues the following song. It
         * returns false for an out-of-range index or an unservable song. If SetAVTransportURI
         * fails, the link is marked lost; if Play fails, nothing happens.
         */
        private fun start(i: Int, from: Long): Boolean {
            if (i !in queue.indices || urls[i].isEmpty()) return false
            index = i
            // Cleared so that queueNext will send the new following track.
            nextSet = -1
            timeFrom(from)
            runCatching {
                soap(
                    "SetAVTransportURI",
                    "<CurrentURI>${esc(urls[i])}</CurrentURI>" +
                        "<CurrentURIMetaData>${esc(didl(queue[i], urls[i]))}</CurrentURIMetaData>"
                )
            }.onFailure {
                open = false
                Casting.lost(this)
                return false
            }
            runCatching { soap("Play", "<Speed>1</Speed>") }
            // Wait a moment, then until the speaker reports PLAYING, before seeking: a speaker can
            // report PLAYING at once and drop a seek that comes before its stream has begun.
            if (from > 2000) {
                for (k in 0 until 10) {
                    SystemClock.sleep(300)
                    if (runCatching { state() }.getOrNull() == "PLAYING") break
                }
                runCatching { soap("Seek", "<Unit>REL_TIME</Unit><Target>${clock(from)}</Target>") }
            }
            queueNext()
            return true
        }

        // Queues the track after the current one on the speaker.
        private fun queueNext() {
            val n = index + 1
            // Nothing happens at the end of the queue. It also does nothing if this index was
            // already sent, unless start or playNext reset nextSet.
            if (n !in queue.indices || nextSet == n) return
            nextSet = n
            Plain.prepare(queue[n])
            runCatching {
                soap(
                    "SetNextAVTransportURI",
                    "<NextURI>${esc(urls[n])}</NextURI>" +
                        "<NextURIMetaData>${esc(didl(queue[n], urls[n]))}</NextURIMetaData>"
                )
            }
        }

        /**
         * Returns an empty string if the reply has no CurrentTransportState.
         */
        private fun state(): String =
            Regex("<CurrentTransportState>([^<]*)<").find(soap("GetTransportInfo", ""))
                ?.groupValues?.get(1).orEmpty()

        /**
         * Throws if GetTransportInfo or GetPositionInfo fails, and open counts that as a miss.
         * Reaching misses = 0 means both calls answered.
         */
        private fun poll() {
            val st = state()
            val pos = soap("GetPositionInfo", "")
            misses = 0
            val track = unescape(Regex("<TrackURI>([^<]*)<").find(pos)?.groupValues?.get(1).orEmpty())
            position = ms(Regex("<RelTime>([^<]*)<").find(pos)?.groupValues?.get(1).orEmpty())
            val length = ms(Regex("<TrackDuration>([^<]*)<").find(pos)?.groupValues?.get(1).orEmpty())

            // If the speaker moved on to another track of the queue, follow it.
            val adv = listOf(index, index + 1).firstOrNull { track.isNotEmpty() && urls.getOrNull(it) == track }
                ?: urls.indexOfFirst { it.isNotEmpty() && it == track }
            // Matching TrackURI against the served URLs follows a gapless advance done by the
            // speaker itself through SetNextAVTransportURI.
            if (adv >= 0 && adv != index) {
                index = adv
                timeFrom(0)
                queueNext()
            }
            // Playback stopped after a track: start the next one.
            if (st == "STOPPED" && (lastState == "PLAYING" || lastState == "TRANSITIONING") && index + 1 in queue.indices) {
                // lastState is updated before start so that the next poll, which still sees
                // STOPPED, does not start yet another track.
                lastState = st
                start(index + 1, 0)
                return
            }
            // The speaker is playing a URI that is not in this queue, so another source has taken
            // it over and the link gives up.
            if (track.isNotEmpty() && urls.none { it == track } && st == "PLAYING") {
                open = false
                Casting.lost(this)
                return
            }
            lastState = st

            val now = SystemClock.elapsedRealtime()
            val stuck = st == "TRANSITIONING"
            if (stuck) {
                if (stuckSince == 0L) stuckSince = now
                // If the speaker stays in TRANSITIONING for more than four seconds, one Play is
                // sent for this track.
                if (now - stuckSince > 4000 && nudged != index) {
                    nudged = index
                    runCatching { soap("Play", "<Speed>1</Speed>") }
                }
                // While stuck, the speaker's RelTime is ignored and the position keeps running on
                // the local clock.
                position = clockPos + (now - clockAt)
            } else {
                stuckSince = 0
                clockPos = position
                clockAt = now
            }
            if (to.volumeControl.isNotEmpty()) {
                runCatching {
                    soap(
                        "GetVolume",
                        "<Channel>Master</Channel>",
                        service = RC,
                        at = to.volumeControl
                    )
                }.getOrNull()?.let {
                    // The speaker reports 0-100 and this scales it to 0-1, clamping out-of-range
                    // values. For example, 75 gives 0.75 and 150 gives 1.0.
                    Regex("<CurrentVolume>(\\d+)<").find(it)?.groupValues?.get(1)?.toIntOrNull()?.let { v ->
                        Casting.heard(this, v.coerceIn(0, 100) / 100f)
                    }
                }
            }
            val song = queue[index]
            Casting.show(
                Now(
                    song,
                    song.title,
                    song.artist,
                    song.album,
                    length.takeIf { it > 0 } ?: song.duration,
                    position,
                    SystemClock.elapsedRealtime(),
                    st == "PLAYING" || stuck,
                    st == "PLAYING" || stuck,
                    index,
                    queue.size,
                    to.name,
                    Serve.quality(song, lossless)
                )
            )
        }

        /**
         * playing is the current state: true sends Pause and false sends Play.
         */
        override fun toggle(playing: Boolean) = io.execute {
            runCatching { if (playing) soap("Pause", "") else soap("Play", "<Speed>1</Speed>") }
        }

        override fun next() = io.execute { if (index + 1 in queue.indices) start(index + 1, 0) }

        override fun previous() = io.execute {
            // Within the first three seconds of a track, and not on the first track, this goes
            // back one song. Otherwise it restarts the current song.
            if (position > 3000 || index == 0) runCatching { soap("Seek", "<Unit>REL_TIME</Unit><Target>0:00:00</Target>") }
            else start(index - 1, 0)
        }

        override fun seek(ms: Long) = io.execute {
            timeFrom(ms)
            runCatching { soap("Seek", "<Unit>REL_TIME</Unit><Target>${clock(ms)}</Target>") }
        }

        /**
         * If the last song had already finished and the speaker is STOPPED, the first new song
         * starts at once. Otherwise the new songs only become eligible as the next track.
         */
        override fun extend(songs: List<Song>) = io.execute {
            val wasLast = index == queue.size - 1
            urls = urls + songs.map { Serve.url(it, lossless, true).orEmpty() }
            queue = queue + songs
            if (wasLast && lastState == "STOPPED") start(index + 1, 0) else queueNext()
        }

        override fun playNext(s: Song) = io.execute {
            val wasLast = index == queue.size - 1
            val u = Serve.url(s, lossless, true).orEmpty()
            // Inserts right after the current song, so [A,B,C] at index 0 becomes [A,S,B,C].
            // Resetting nextSet makes queueNext replace the next track already queued on the
            // speaker.
            urls = urls.take(index + 1) + u + urls.drop(index + 1)
            queue = queue.take(index + 1) + s + queue.drop(index + 1)
            nextSet = -1
            if (wasLast && lastState == "STOPPED") start(index + 1, 0) else queueNext()
        }

        override fun stopThere() {
            // This runs on its own thread rather than on io, so it is not queued behind pending
            // commands and still works after close.
            Thread { runCatching { soap("Stop", "") } }.start()
        }

        // Speaker volume: 0-100 on the wire, 0-1 here. Only if it has a
        // rendering control service.
        override fun volume(level: Float) {
            if (to.volumeControl.isEmpty()) return
            io.execute {
                runCatching {
                    soap(
                        "SetVolume",
                        "<Channel>Master</Channel><DesiredVolume>${Math.round(level * 100)}</DesiredVolume>",
                        service = RC,
                        at = to.volumeControl
                    )
                }
            }
        }

        /**
         * Builds the DIDL-Lite metadata for one track. soap escapes the whole document again
         * because it is sent as the text of CurrentURIMetaData or NextURIMetaData. A 245000 ms
         * song gets duration="0:04:05.000", and the attribute is left out when the duration is
         * unknown.
         */
        private fun didl(s: Song, url: String): String {
            val title = esc(s.title)
            val artist = esc(s.artist)
            val album = esc(s.album)
            val art = Serve.art(s)?.let { "<upnp:albumArtURI>${esc(it)}</upnp:albumArtURI>" }.orEmpty()
            val type = Serve.type(s, lossless)
            val duration = if (s.duration > 0) " duration=\"${clock(s.duration)}.000\"" else ""
            return "<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\" " +
                "xmlns:dc=\"http://purl.org/dc/elements/1.1/\" xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\">" +
                "<item id=\"1\" parentID=\"0\" restricted=\"1\">" +
                "<dc:title>$title</dc:title><upnp:artist>$artist</upnp:artist>" +
                "<upnp:album>$album</upnp:album>$art<upnp:class>object.item.audioItem.musicTrack</upnp:class>" +
                "<res protocolInfo=\"http-get:*:$type:$SEEKABLE\"$duration>${esc(url)}</res>" +
                "</item></DIDL-Lite>"
        }

        /**
         * Posts action to at, by default the AVTransport control URL, and returns the reply body,
         * including the error body for SetNextAVTransportURI and Seek. Any other non-2xx status
         * throws, and callers treat that as failure.
         */
        private fun soap(action: String, args: String, service: String = AVT, at: String = to.control): String {
            val body = "<?xml version=\"1.0\" encoding=\"utf-8\"?>" +
                "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" " +
                "s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">" +
                "<s:Body><u:$action xmlns:u=\"$service\"><InstanceID>0</InstanceID>" +
                "$args</u:$action></s:Body></s:Envelope>"
            val c = (URL(at).openConnection() as HttpURLConnection).apply {
                connectTimeout = 4000
                readTimeout = 6000
                requestMethod = "POST"
                doOutput = true
                setRequestProperty("Content-Type", "text/xml; charset=\"utf-8\"")
                // The SOAPACTION header must name the same service and action as the body element.
                setRequestProperty("SOAPACTION", "\"$service#$action\"")
            }
            try {
                c.outputStream.use { it.write(body.toByteArray()) }
                val text = (if (c.responseCode in 200..299) c.inputStream else c.errorStream)
                    ?.bufferedReader()?.use { it.readText() }.orEmpty()
                // Error responses to SetNextAVTransportURI and Seek are not treated as failures.
                if (c.responseCode !in 200..299 && action != "SetNextAVTransportURI" && action != "Seek")
                    error("soap $action ${c.responseCode}")
                return text
            } finally {
                c.disconnect()
            }
        }
    }
}
