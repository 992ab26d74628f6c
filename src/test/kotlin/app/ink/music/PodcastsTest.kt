/*
 * Tests podcasts end to end against a local HttpServer that feeds builds for each test. It serves
 * two RSS feeds, a page that is not a feed, and a 60 s WAV that answers byte ranges. Pods handles
 * following a show, fresh episodes and each episode's saved place. Podcasts parses feeds and keeps
 * them on disk. Player plays episodes from their saved place. Tests that play need Player started
 * with mpv's null output, and they stop it in finally so playback doesn't leak into other tests.
 */
package app.ink.music

import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.unit.Density
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.ZoneOffset
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.concurrent.Executors
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.jupiter.api.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue

class PodcastsTest {
    /**
     * A pubDate one day old, in the RFC 1123 form feeds use. The first test checks that this
     * episode is listed in Pods.fresh.
     */
    private val yesterday = ZonedDateTime.now(ZoneOffset.UTC).minusDays(1).format(DateTimeFormatter.RFC_1123_DATE_TIME)

    // A show found by its feed address and followed is kept on this machine, with its episodes.
    @Test fun followedShowIsKeptHere() = feeds { base ->
        Pods.start()
        val feed = "$base/show.xml"
        runBlocking { Pods.find(feed) }
        // The feed address must resolve to exactly one show.
        val show = assertNotNull(Pods.found.value?.single())
        assertEquals("Local Talk", show.title)
        runBlocking { Pods.follow(show) }
        try {
            assertEquals(show, Pods.following.value.first())
            val dir = File(Home.dir, "podcasts")
            assertTrue(feed in File(dir, "following.json").readText())
            // A followed show's feed is kept in a file named by the hash of its feed address.
            val kept = JSONObject(File(dir, "shows/${Podcasts.hash(feed)}.json").readText())
            assertEquals("$base/ep1.wav", kept.getJSONArray("episodes").getJSONObject(0).getString("url"))
            assertEquals(listOf("Episode One"), Pods.fresh.value.filter { it.albumId == feed }.map { it.title })
        } finally { runBlocking { Pods.unfollow(show) } }
        // Once unfollowed, the feed is gone from the following list.
        assertTrue(Pods.following.value.none { it.feed == feed })
    }

    // An episode from a show page plays through the player from where it was left, its notes are the
    // player page's words, and pausing keeps the place.
    @Test fun episodePlaysThroughPlayerFromItsPlace() = feeds { base ->
        Pods.start()
        // The same start-up as PlayKit.started, using mpv's null output.
        System.setProperty("ink.ao", "null")
        synchronized(Player) { if (Player.active() == null) Player.start() }
        assertNotNull(Player.active(), Player.trouble.value)
        val (show, eps) = assertNotNull(Pods.readShow("$base/show.xml"))
        val e = Pods.song(show, eps.single())
        assertTrue(e.episode)
        assertEquals(e, Pods.song(e.id))
        // Saves 12 s as the episode's place before it plays. The wait below therefore accepts
        // 12–20 s, which proves playback resumed there and not at 0.
        Pods.keep(e, 12_000, e.duration)
        try {
            Player.play(listOf(e))
            assertTrue(waitFor(15_000) { Player.now.value?.song?.id == e.id && Player.position.value in 12_000..20_000 },
                "at ${Player.position.value}: ${Log.tail(5)}")
            // mpv reports core-idle "no" while it is actually decoding.
            assertEquals("no", Player.active()?.get("core-idle"))
            // Lyrics must be on for the playing page to show the episode's notes.
            if (!Lyrics.on.value) Lyrics.toggle()
            // Renders the page offscreen at 1400×900 with density 1. The description from the feed
            // has to be among the words shown.
            val page = ImageComposeScene(1400, 900, Density(1f)) { PlayingPage({}, {}) }
            try { page.render(0); assertTrue("a walk round the park." in shownWords(page).map { it.first }, "${shownWords(page).map { it.first }}") }
            finally { page.close() }
            // Pausing saves the place, and by now it is past 12 s.
            Player.toggle()
            assertTrue(waitFor(10_000) { (Pods.places.value[e.id] ?: 0) > 12_000 })
            // The place in memory must match the place saved through Podcasts.
            assertEquals(Pods.places.value[e.id], Podcasts.place(e.id))
        } finally { Player.stop() }
    }

    // Another episode chosen keeps the left one's place, and the left one comes back there.
    @Test fun episodeLeftForAnotherKeepsItsPlace() = feeds { base ->
        Pods.start()
        // Both songs stream the same WAV, but the different query strings give them different
        // paths. nanoTime makes the ids new on every run, so no saved place from an earlier run
        // applies.
        val (a, b) = listOf("a", "b").map { Song("e${System.nanoTime()}$it", "$base/ep1.wav?$it", it, "A", "S", "f", "A", 60_000L, 1, 0, 0) }
        try {
            PlayKit.playing(listOf(a))
            for ((e, other) in listOf(a to b, b to a)) {
                // Seeks to 10 s and then waits for 12 s, so the place saved later must be at least
                // 12 s.
                Player.seek(10_000)
                PlayKit.until("twelve seconds in") { Player.position.value >= 12_000 }
                Thread.sleep(500)   // a moment longer, mpv left alone as a listener leaves it
                Player.play(listOf(other))
                PlayKit.until("the other episode") { Player.now.value?.song == other && PlayKit.deck().get("path") == other.path && PlayKit.at() >= 0 }
                // Leaving an episode for the other one must have saved the left episode's place.
                assertTrue(Podcasts.place(e.id) >= 12_000, "${e.title} kept at ${Podcasts.place(e.id)}")
            }
            // After the second swap the first episode plays again, and it must resume from its
            // saved place.
            PlayKit.until("the left episode back at its place", 5000) { Player.position.value >= 12_000 }
        } finally { PlayKit.done() }
    }

    // A feed's edge cases: items without a usable enclosure, ids without a guid, durations,
    // dates and notes; and feeds that can't be read.
    @Test fun feedsAreParsed() = feeds { base ->
        val (show, eps) = assertNotNull(Podcasts.fetch("$base/edge.xml"))
        // The show's art comes from itunes:image rather than from image/url. Its author comes from
        // itunes:author rather than from the owner's name.
        assertEquals(Podcasts.Show("$base/edge.xml", "Edge & Co", "Ann Author", "$base/show.png", "About us", "$base/"), show)
        // "No audio" and "Ftp" are dropped: one has no enclosure and the other's enclosure is not
        // HTTP. The expected order follows published time, newest first.
        assertEquals(listOf("Iso", "Rfc", "Undated"), eps.map { it.title })
        val (iso, rfc, undated) = eps
        assertEquals(1_749_031_200_000L, iso.published)
        assertEquals(1_748_944_800_000L, rfc.published)
        // A pubDate on a day the month doesn't have counts as no date, which is 0.
        assertEquals(0L, undated.published)
        // Durations are parsed from h:m:s or m:s. 1:02:03 is 3600 + 120 + 3 = 3723 s, 45:30 is
        // 2730 s, and "soon" gives 0.
        assertEquals(listOf(3_723_000L, 2_730_000L, 0L), eps.map { it.length })
        // An id is "e" plus the first 14 characters of the hash of the feed address, a newline and
        // the guid.
        assertEquals("e" + Podcasts.hash("$base/edge.xml\nguid-1").take(14), iso.id)
        // With no guid, the enclosure URL takes the guid's place in the hash.
        assertEquals("e" + Podcasts.hash("$base/edge.xml\n$base/c.mp3").take(14), undated.id)
        // The HTML in content:encoded wins over the description. Its entity is decoded, and the
        // list item follows a blank line as "· One".
        assertEquals("Hi&bye\n\n· One", iso.notes)
        // Runs of whitespace collapse to single spaces.
        assertEquals("plain words", rfc.notes)
        assertEquals("$base/ep.png", iso.art)
        assertEquals("audio/mpeg", iso.mime)
        // the same ids again on a second read, and the kept copy answers without the network
        assertEquals(eps.map { it.id }, Podcasts.fetch("$base/edge.xml")?.second?.map { it.id })
        assertEquals(show to eps, Podcasts.kept("$base/edge.xml"))
        assertEquals(show to undated, Podcasts.episode(undated.id))
        assertEquals(undated.id, Podcasts.idOf("$base/c.mp3"))
        // A 404 gives null.
        assertNull(Podcasts.fetch("$base/missing.xml"))
        // An HTML page with no channel gives null.
        assertNull(Podcasts.fetch("$base/nochannel.xml"))
    }

    // Where each episode was left: heard near its end, minutes left, and a peer's later place.
    @Test fun placesAreKeptPerEpisode() {
        Pods.start()
        val e = Song("et${System.nanoTime()}", "http://127.0.0.1:9/x.mp3", "T", "A", "S", "f", "A", 600_000L, 1, 0, 0)
        // The episode is added to fresh, so its removal below can be checked.
        Pods.fresh.value = Pods.fresh.value + e
        Pods.keep(e, 120_000, 600_000)
        assertEquals(120_000L, Podcasts.place(e.id))
        // 600 000 − 120 000 = 480 000 ms, which is shown as 8 minutes left.
        assertEquals("8 min left", Pods.said(e, Pods.places.value.getValue(e.id)))
        Pods.keep(e, 575_000, 600_000)
        // A place 25 s before the end saves -1 and marks the episode as heard.
        assertEquals(-1L, Podcasts.place(e.id))
        assertEquals("heard", Pods.said(e, -1))
        assertTrue(Pods.fresh.value.none { it.id == e.id })
        // With zero length, the place saved is 0.
        Pods.keep(e.copy(id = "s" + e.id), 1000, 0)
        assertEquals(0L, Podcasts.place("s" + e.id))
        // a peer's place wins only when it changed later
        val at = Podcasts.places().getValue(e.id).second
        // A peer's place stamped one later than ours replaces ours, and takeSync returns true.
        assertTrue(Podcasts.takeSync(JSONObject().put("places", JSONObject().put(e.id, JSONArray().put(5000).put(at + 1)))))
        assertEquals(5000L, Podcasts.place(e.id))
        // A peer's place with the same stamp is ignored: false is returned and the place stays at
        // 5000.
        assertEquals(false, Podcasts.takeSync(JSONObject().put("places", JSONObject().put(e.id, JSONArray().put(9000).put(at)))))
        assertEquals(5000L, Podcasts.place(e.id))
    }

    /**
     * Unlike PlayKit.until, this returns false instead of failing, so the caller can add its own
     * message. It also checks one last time after the deadline.
     */
    private fun waitFor(ms: Long, ok: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) { if (ok()) return true; Thread.sleep(100) }
        return ok()
    }

    /** Feeds and a minute of WAV audio (with byte ranges) served on this machine. */
    private fun feeds(body: (String) -> Unit) {
        // Listens on loopback, and port 0 picks any free port.
        val srv = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        val base = "http://127.0.0.1:${srv.address.port}"
        // Writes a 44-byte PCM header: mono, 8000 Hz, 16-bit, 16 000 bytes per second, 2-byte
        // frames. It is followed by 960 000 data bytes, which are 480 000 samples, or 60 s.
        val wav = ByteBuffer.allocate(44 + 960_000).order(ByteOrder.LITTLE_ENDIAN).apply {
            put("RIFF".toByteArray()); putInt(36 + 960_000); put("WAVEfmt ".toByteArray()); putInt(16); putShort(1); putShort(1)
            putInt(8000); putInt(16000); putShort(2); putShort(16); put("data".toByteArray()); putInt(960_000)
            // A 330 Hz sine at amplitude 8000.
            for (i in 0 until 480_000) putShort((Math.sin(i * 2 * Math.PI * 330 / 8000) * 8000).toInt().toShort())
        }.array()
        val pages = mapOf(
            "/show.xml" to """<?xml version="1.0"?><rss xmlns:itunes="http://www.itunes.com/dtds/podcast-1.0.dtd"><channel>
                <title>Local Talk</title><itunes:author>Lo Cal</itunes:author>
                <item><title>Episode One</title><guid>one</guid><pubDate>$yesterday</pubDate><itunes:duration>1:00</itunes:duration>
                <description>A walk round the park.</description><enclosure url="$base/ep1.wav" type="audio/wav" length="960044"/></item></channel></rss>""",
            "/edge.xml" to """<?xml version="1.0" encoding="UTF-8"?>
                <rss xmlns:itunes="http://www.itunes.com/dtds/podcast-1.0.dtd" xmlns:content="http://purl.org/rss/1.0/modules/content/"><channel>
                <title>Edge &amp; Co</title><link>$base/</link><description>About us</description>
                <itunes:owner><itunes:name>Own Er</itunes:name></itunes:owner><itunes:author>Ann Author</itunes:author>
                <image><url>$base/old.png</url></image><itunes:image href="$base/show.png"/>
                <item><title>Undated</title><pubDate>Mon, 31 Jun 2025 10:00:00 GMT</pubDate><enclosure url="$base/c.mp3" type="audio/mpeg"/><itunes:duration>soon</itunes:duration></item>
                <item><title>No audio</title><guid>x</guid></item>
                <item><title>Ftp</title><enclosure url="ftp://127.0.0.1/a.mp3"/></item>
                <item><title>Rfc</title><guid>guid-2</guid><pubDate>Tue, 03 Jun 2025 10:00:00 GMT</pubDate><itunes:duration>45:30</itunes:duration>
                  <description>plain   words</description><enclosure url="$base/b.mp3" type="audio/mpeg"/></item>
                <item><title>Iso</title><guid isPermaLink="false">guid-1</guid><pubDate>2025-06-04T10:00:00Z</pubDate><itunes:duration>1:02:03</itunes:duration>
                  <description>short</description><content:encoded><![CDATA[<p>Hi&amp;bye</p><ul><li>One</li></ul>]]></content:encoded>
                  <itunes:image href="$base/ep.png"/><enclosure url="$base/a.mp3" type="audio/mpeg"/></item>
                </channel></rss>""",
            "/nochannel.xml" to "<html><body>not a feed</body></html>",
        )
        srv.createContext("/") { x ->
            val path = x.requestURI.path
            val page = pages[path]
            runCatching {
                when {
                    page != null -> { val b = page.toByteArray(); x.responseHeaders.add("Content-Type", "application/rss+xml"); x.sendResponseHeaders(200, b.size.toLong()); x.responseBody.use { it.write(b) } }
                    path == "/ep1.wav" -> {
                        // Only the start of a "bytes=N-" range is used. A missing or unreadable
                        // Range header means the whole file.
                        val from = x.requestHeaders.getFirst("Range")?.removePrefix("bytes=")?.substringBefore('-')?.toIntOrNull() ?: 0
                        x.responseHeaders.add("Content-Type", "audio/wav"); x.responseHeaders.add("Accept-Ranges", "bytes")
                        if (from > 0) x.responseHeaders.add("Content-Range", "bytes $from-${wav.size - 1}/${wav.size}")
                        // A ranged request gets 206 and the bytes from its start to the end. For
                        // example, from 44 it sends 960 000 bytes under Content-Range "bytes
                        // 44-960043/960044".
                        x.sendResponseHeaders(if (from > 0) 206 else 200, (wav.size - from).toLong())
                        x.responseBody.use { it.write(wav, from, wav.size - from) }
                    }
                    else -> { x.sendResponseHeaders(404, -1); x.close() }
                }
            }
        }
        // A cached pool serves mpv's streaming of the WAV and the feed requests at the same time.
        srv.executor = Executors.newCachedThreadPool()
        srv.start()
        // The server is stopped even when the test body fails.
        try { body(base) } finally { srv.stop(0) }
    }
}
