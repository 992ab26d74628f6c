package app.ink.music

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.Executors
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.jupiter.api.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue

class RadioTest {
    // A station from the radio-browser directory, as its row would come, plays from its card
    // through mpv, and what the stream says is on air reaches Player.onAir.
    @Test fun directoryStationPlaysAndSaysWhatIsOnAir() {
        val srv = radioServer("Nina Simone - Feeling Good")
        try {
            startPlayer()
            val row = JSONObject().put("stationuuid", "t-local-1").put("name", " Local  Test FM ")
                .put("url_resolved", "http://127.0.0.1:${srv.address.port}/live").put("bitrate", 128)
                .put("country", "Nowhere").put("tags", "jazz, soul")
            val shown = listOf(RadioBrowser.station(row).shown())
            StationsPlayAction(shown, 0)()
            assertTrue(waitFor(15_000) { Player.position.value > 500 && Player.onAir.value != null }, Log.tail(5).toString())
            assertEquals("st-local-1", Player.now.value?.song?.id)
            assertEquals("Local Test FM", Player.now.value?.song?.title)
            assertEquals("no", Player.active()?.get("core-idle"))
            assertEquals(OnAir.Said("Feeling Good", "Nina Simone"), Player.onAir.value)
        } finally { Player.stop(); srv.stop(0) }
    }

    // Playing a station needs only its address; with nothing answering there it fails the way
    // Player says: the failure is logged and mpv is left idle.
    @Test fun stationWithNetworkDownFailsAsTheCodeSays() {
        val port = ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1")).use { it.localPort }
        startPlayer()
        val s = Stations.of(RadioBrowser.pasted("http://127.0.0.1:$port/stream.mp3"))
        assertTrue(s.station)
        Player.play(listOf(s))
        assertTrue(waitFor(10_000) { Log.tail(20).any { "couldn't play ${s.id} (file)" in it } }, Log.tail(5).toString())
        assertTrue(waitFor(5_000) { Player.active()?.get("core-idle") == "yes" })
        Player.stop()
    }

    // The curated stations come from /ink-radio.json; a genre of ours is served from them alone.
    @Test fun curatedStationsAreReadAndServed() {
        val ink = Stations.curated()
        assertEquals(8, ink.size)
        val kexp = ink.first { it.song.id == "skexp" }
        assertEquals("https://kexp.streamguys1.com/kexp160.aac", kexp.song.path)
        assertEquals("Seattle", kexp.city)
        assertTrue(kexp.star && kexp.song.station)
        assertEquals(kexp.song, Stations.known("skexp"))
        runBlocking {
            // KEXP (starred) ahead of KUTX in file order; electronic takes "club" too.
            assertEquals(listOf("skexp", "skutx"), Stations.top("indie").map { it.id })
            assertEquals(listOf("sbeatblender"), Stations.top("electronic").map { it.id })
        }
    }

    // The radio-browser directory can't be reached: every ask answers empty and the tab's search
    // keeps the curated matches.
    @Test fun unreachableDirectoryAnswersEmpty() = offline {
        assertEquals(emptyList(), RadioBrowser.countries())
        assertEquals(RadioBrowser.Browsed(emptyList(), false), RadioBrowser.browse(RadioBrowser.Ask(tag = RadioBrowser.tag("jazz"))))
        val (mine, found) = runBlocking { Stations.look("jazz") }
        assertEquals(setOf("sfip", "stsfjazz"), mine.map { it.id }.toSet())
        assertEquals(RadioBrowser.Found(emptyList(), emptyList(), emptyList(), null), found)
    }

    // Keeping a station from its card's menu puts it in stations-kept.json; the same entry again
    // lets it go.
    @Test fun keptStationIsKeptOnDisk() {
        val x = Shown(Stations.of(RadioBrowser.pasted("http://127.0.0.1:9/kept-${System.nanoTime()}")), "your link")
        val file = File(Home.dir, "stations-kept.json")
        val keep = StationsMenu(false, listOf(x), 0, x)()[1][0]
        assertEquals("keep as yours", keep.first)
        keep.second()
        assertTrue(KeptStations.has(x.song.id))
        val kept = JSONArray(file.readText()).let { a -> (0 until a.length()).map { a.getJSONObject(it) } }
            .first { it.getJSONObject("song").getString("id") == x.song.id }
        songOf(kept.getJSONObject("song")).let { assertEquals(listOf(x.song.id, x.song.path, x.song.title), listOf(it.id, it.path, it.title)) }
        assertEquals("your link", kept.getString("said"))
        // Keeping again keeps the first note; the menu's entry now lets go.
        KeptStations.keep(x.song, "other")
        assertEquals(1, KeptStations.all.value.count { it.song.id == x.song.id && it.said == "your link" })
        StationsMenu(true, listOf(x), 0, x)()[1][0].second()
        assertFalse(KeptStations.has(x.song.id))
        assertFalse(x.song.id in file.readText())
    }

    // Which directory rows can play, and how a row becomes a station.
    @Test fun directoryRowsAreFiltered() {
        fun row(vararg kv: Pair<String, Any>) = JSONObject().put("name", "A Station").put("url", "http://a.example/s").apply { kv.forEach { put(it.first, it.second) } }
        assertTrue(RadioBrowser.fits(row()))
        assertTrue(RadioBrowser.fits(row("bitrate" to 64)))
        assertFalse(RadioBrowser.fits(row("bitrate" to 48)))
        assertFalse(RadioBrowser.fits(row("hls" to 1)))
        assertFalse(RadioBrowser.fits(row("url_resolved" to "https://a.example/live.M3U8")))
        assertFalse(RadioBrowser.fits(row("url_resolved" to "rtmp://a.example/s")))
        assertFalse(RadioBrowser.fits(row("name" to "SomaFM Groove")))
        assertFalse(RadioBrowser.fits(row("countrycode" to "KP")))
        assertFalse(RadioBrowser.fits(row("name" to "  ")))
        val st = RadioBrowser.station(row("stationuuid" to "u1", "state" to " Bavaria ", "country" to "Germany", "tags" to "Jazz, ,Smooth", "bitrate" to 128))
        assertEquals("http://a.example/s", st.url)
        assertEquals("bavaria", st.place)
        assertEquals(listOf("jazz", "smooth"), st.tags)
        assertEquals("bavaria · 128k", st.said)
        assertTrue(RadioBrowser.isStream("http://a.example/live"))
        assertFalse(RadioBrowser.isStream("https://a.example/page.html"))
        assertFalse(RadioBrowser.isStream("http://a.example/a b"))
        assertEquals(RadioBrowser.tag("hip hop"), RadioBrowser.tag("Hip-Hop"))
    }

    // What a station's stream title says is playing.
    @Test fun streamTitlesAreRead() {
        assertEquals(OnAir.Said("Song", "Band"), OnAir.parse("Band - Song", "KEXP"))
        assertEquals(OnAir.Said("Song", "Band"), OnAir.parse("\"Song\" by Band on Label", "KEXP"))
        assertEquals(OnAir.Said("Hits", null), OnAir.parse("Radio One - Hits", "Radio One"))
        assertEquals(OnAir.Said("Just Words", null), OnAir.parse("Just Words.mp3", "x"))
        assertEquals(OnAir.Said("Song", null), OnAir.parse("Live Now - Song", "x"))
        assertNull(OnAir.parse("KEXP OFFLINE", "KEXP"))
        assertNull(OnAir.parse(" - ", "KEXP"))
        assertEquals("Tom & \"Jerry\"", OnAir.unescape("Tom &amp; &#34;Jerry&quot;"))
    }

    private fun startPlayer() {
        // no sound device here: mpv's null output, through the player's own ink.ao setting
        System.setProperty("ink.ao", "null")
        synchronized(Player) { if (Player.active() == null) Player.start() }
        assertNotNull(Player.active(), Player.trouble.value)
    }

    private fun waitFor(ms: Long, ok: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) { if (ok()) return true; Thread.sleep(100) }
        return ok()
    }

    /** Web requests go to a closed port on this machine, so the directory can't answer. */
    private fun offline(body: () -> Unit) {
        val port = ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1")).use { it.localPort }
        val keys = listOf("https.proxyHost", "https.proxyPort", "http.proxyHost", "http.proxyPort")
        val was = keys.map { System.getProperty(it) }
        listOf("127.0.0.1", "$port", "127.0.0.1", "$port").zip(keys).forEach { (v, k) -> System.setProperty(k, v) }
        try { body() } finally { keys.zip(was).forEach { (k, v) -> if (v == null) System.clearProperty(k) else System.setProperty(k, v) } }
    }

    /** An endless 8 kHz mono WAV stream, with ICY metadata naming [title] when the client asks. */
    private fun radioServer(title: String): HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/live") { x ->
            val icy = x.requestHeaders.getFirst("Icy-MetaData") == "1"
            x.responseHeaders.add("Content-Type", "audio/wav")
            if (icy) x.responseHeaders.add("icy-metaint", "4000")
            x.sendResponseHeaders(200, 0)
            val head = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN).apply {
                put("RIFF".toByteArray()); putInt(-1); put("WAVEfmt ".toByteArray()); putInt(16); putShort(1); putShort(1)
                putInt(8000); putInt(16000); putShort(2); putShort(16); put("data".toByteArray()); putInt(-1)
            }.array()
            val t = "StreamTitle='$title';".toByteArray()
            val meta = ByteArray((t.size + 15) / 16 * 16 + 1).also { it[0] = ((it.size - 1) / 16).toByte(); t.copyInto(it, 1) }
            var n = 0L; var sent = 0; var first = true
            runCatching {
                x.responseBody.use { out ->
                    fun audio(b: Int) {
                        out.write(b); sent++
                        if (icy && sent == 4000) { sent = 0; if (first) out.write(meta) else out.write(0); first = false }
                    }
                    head.forEach { audio(it.toInt()) }
                    while (true) {
                        repeat(1600) { val v = (Math.sin(n++ * 2 * Math.PI * 440 / 8000) * 8000).toInt(); audio(v and 0xff); audio((v shr 8) and 0xff) }
                        out.flush(); Thread.sleep(150)
                    }
                }
            }
        }
        executor = Executors.newCachedThreadPool()
        start()
    }
}
