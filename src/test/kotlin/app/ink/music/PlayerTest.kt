package app.ink.music

import app.ink.music.PlayKit.at
import app.ink.music.PlayKit.deck
import app.ink.music.PlayKit.playing
import app.ink.music.PlayKit.songs
import app.ink.music.PlayKit.started
import app.ink.music.PlayKit.until
import app.ink.music.PlayKit.wav
import java.io.File
import java.io.InputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.security.KeyStore
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocket
import javax.net.ssl.TrustManagerFactory
import kotlin.concurrent.thread
import org.json.JSONObject
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test

class PlayerTest {
    /**
     * Runs after every test, including failed ones, so that a song still playing or radio left off
     * can't carry over into the next test.
     */
    @AfterEach fun quiet() { PlayKit.done() }

    @Test fun `a file dropped on the window plays through mpv`() {
        started()
        val f = wav("dropped.wav", 4.0)
        Dropped.into = null
        // The join waits for the dropped files to be handed over before the test starts polling
        // Player.now.
        runBlocking { Dropped.play(listOf(f)).join() }
        until("the dropped file to play") { Player.now.value?.let { it.song.path == f.path && it.playing } == true }
        assertEquals(listOf(f.path), Player.queue.value.map { it.path })
        // The tone lasts 4 s, so the reported duration must fall within 100 ms either side of 4000
        // ms.
        assertTrue(Player.now.value!!.duration in 3900..4100, "duration ${Player.now.value!!.duration}")
        until("mpv to move on") { Player.position.value >= 600 }
        assertEquals(f.path, deck().get("path"))
    }

    @Test fun `play and pause reach mpv and come back`() {
        playing(songs(wav("toggle.wav", 12.0)))
        Player.toggle()
        until("paused") { Player.now.value?.playing == false }
        assertEquals("yes", deck().get("pause"))
        val held = at()
        Thread.sleep(300)
        // The same mpv time-pos after 300 ms shows that the pause reached mpv and not only
        // Player's state.
        assertEquals(held, at())
        // the fade out leaves mpv at the chosen volume for the next play
        assertEquals(Player.volume.value.toDouble(), deck().get("volume")!!.toDouble(), 0.01)
        Player.toggle()
        // The check is more than 0.3 s past the held time, so mpv's clock has really moved again
        // and is not just flagged as playing.
        until("playing again") { Player.now.value?.playing == true && at() > held + 0.3 }
        // a second press while the first still fades turns it back
        Player.toggle(); Player.toggle()
        Thread.sleep(600)
        assertEquals(true, Player.now.value?.playing)
        until("full volume") { deck().get("volume")?.toDouble() == Player.volume.value.toDouble() }
    }

    @Test fun `next and back step through the queue`() {
        val s = songs(wav("step0.wav", 8.0), wav("step1.wav", 8.0), wav("step2.wav", 8.0))
        playing(s, 1)
        Player.next()
        until("the third song") { Player.now.value?.let { it.song == s[2] && it.index == 2 } == true }
        // mpv returns properties as strings, so the playlist position is compared to "2".
        assertEquals("2", deck().get("playlist-pos"))
        Player.previous()
        until("the second song again") { Player.now.value?.song == s[1] }
        // past three seconds back starts the song again, and at the first song too
        Player.seek(4000)
        // back reads the player's own place, which a report from before the seek can still take
        // back a moment: waited on until a report from after the seek has come
        until("four seconds in") { Player.position.value > 4000 }
        Player.previous()
        // Being near 0 s, and not on the first song, shows that back restarted the song because it
        // was past three seconds.
        until("the start of the same song") { at() in 0.0..1.5 }
        assertEquals(s[1], Player.now.value?.song)
        Player.jump(0)
        // Waiting until a full second has played makes the following back a restart of the first
        // song, which has no song before it.
        until("a second into the first song") { Player.now.value?.song == s[0] && at() >= 1.0 }
        Player.previous()
        until("the start of the first song") { at() in 0.0..0.8 }
        assertEquals(s[0], Player.now.value?.song)
    }

    @Test fun `seek moves mpv and the shown position`() {
        playing(songs(wav("seek.wav", 20.0)))
        Player.seek(12_500)
        // The range runs up to 14 s because playback keeps going between the seek and the poll.
        until("mpv at 12.5 s") { at() in 12.4..14.0 }
        until("the position shown") { Player.position.value in 12_400..14_000 }
    }

    @Test fun `volume and mute reach the decks`() {
        playing(songs(wav("volume.wav", 10.0)))
        try {
            Player.volume(40)
            until("mpv at 40") { deck().get("volume")?.toDouble() == 40.0 }
            // The chosen level is also written as plain text to a volume file under Home.dir.
            until("the level kept") { runCatching { File(Home.dir, "volume").readText() }.getOrNull() == "40" }
            Player.mute()
            assertTrue(Player.muted.value)
            Player.decks.forEach { assertEquals("yes", it.get("mute")) }
            // a level past the top is held at 100, and raising it unmutes
            Player.volume(150)
            assertEquals(100, Player.volume.value)
            assertFalse(Player.muted.value)
            Player.decks.forEach { assertEquals("no", it.get("mute")) }
            until("mpv at 100") { deck().get("volume")?.toDouble() == 100.0 }
        } finally {
            // Puts full volume back and turns mute off, so later tests start from a known level.
            Player.mute(false); Player.volume(100)
        }
    }

    // After a song of one length, the next one is announced as playing now with its own length.
    @Test fun `the next song is announced with its own length`() {
        val s = songs(wav("told0.wav", 9.0), wav("told1.wav", 5.0))
        Brainz().use { heard ->
            playing(s.take(1))
            for (k in 1..20) {
                // The song playing is the one before this round's: for k = 1 that is s[0] at 9 s,
                // and for k = 2 it is s[1] at 5 s. Every round switches between the two lengths.
                until("the length of what plays") { Player.length() == s[(k + 1) % 2].duration }
                // Counting the bodies seen so far means only announcements sent after this play
                // can satisfy the next wait.
                val told = heard.now.size
                Player.play(listOf(s[k % 2]))
                until("${s[k % 2].title} announced") { heard.now.drop(told).any { s[k % 2].title in it } }
            }
            heard.now.forEach { b ->
                val said = JSONObject(b).getJSONArray("payload").getJSONObject(0).getJSONObject("track_metadata")
                // Each announcement's duration_ms must equal the length of the song whose title it
                // names, so a 5 s song is never sent with 9 s.
                assertEquals(s.single { it.title == said.getString("track_name") }.duration, said.getJSONObject("additional_info").getLong("duration_ms"))
            }
        }
    }

    /** ListenBrainz on this machine: an account kept, and its https requests taken through a proxy and a certificate of the test's own; the playing-now bodies. */
    private class Brainz : AutoCloseable {
        /**
         * Proxy threads add to this list while the test thread reads it, hence a copy-on-write
         * list.
         */
        val now = CopyOnWriteArrayList<String>()
        private val pass = "inkinkink".toCharArray()
        /**
         * The temp file is deleted right after it is created, so the path is free for keytool to
         * create the store.
         */
        private val store = File.createTempFile("brainz", ".p12").also { it.delete() }
        /**
         * The factory in use before, put back by close.
         */
        private val was = HttpsURLConnection.getDefaultSSLSocketFactory()
        /**
         * Port 0 on the loopback address takes any free local port.
         */
        private val proxy = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
        private val shut: WebShut

        init {
            // Uses keytool from the running JDK to create an RSA key pair with a self-signed
            // certificate for the API host. waitFor blocks until the store is written, before it
            // is loaded.
            ProcessBuilder(File(System.getProperty("java.home"), "bin/keytool").path, "-genkeypair", "-keystore", store.path, "-storepass", String(pass),
                "-keyalg", "RSA", "-alias", "api", "-dname", "CN=api.listenbrainz.org", "-ext", "san=dns:api.listenbrainz.org", "-validity", "2")
                .redirectOutput(ProcessBuilder.Redirect.DISCARD).redirectError(ProcessBuilder.Redirect.DISCARD).start().waitFor()
            val keys = KeyStore.getInstance("PKCS12").apply { store.inputStream().use { load(it, pass) } }
            // The one keystore provides both the server's key and the trust anchor. A client built
            // on this context therefore accepts the certificate the proxy presents.
            val tls = SSLContext.getInstance("TLS").apply {
                init(KeyManagerFactory.getInstance("SunX509").apply { init(keys, pass) }.keyManagers,
                    TrustManagerFactory.getInstance("PKIX").apply { init(keys) }.trustManagers, null)
            }
            // Every HttpsURLConnection opened after this uses the test context.
            HttpsURLConnection.setDefaultSSLSocketFactory(tls.socketFactory)
            shut = WebShut()
            // Only the port is set here, and it is the loopback listener's.
            System.setProperty("https.proxyPort", proxy.localPort.toString())
            // Gives the app an account with a token and a user, so it has something to announce
            // with.
            File(Home.dir, "listenbrainz.json").writeText(JSONObject().put("token", "t").put("user", "u").toString())
            thread(isDaemon = true) {
                while (true) {
                    // accept throws once close has closed the listener, and that ends the loop.
                    val plain = runCatching { proxy.accept() }.getOrNull() ?: break
                    // One daemon thread per connection. Any failure, including a client that
                    // disconnects, is swallowed.
                    thread(isDaemon = true) { runCatching { answer(tls, plain) } }
                }
            }
        }

        private fun answer(tls: SSLContext, plain: Socket) {
            // line reads one byte at a time, so no byte past the blank line is consumed before the
            // TLS handshake takes over the stream.
            val head = plain.getInputStream().let { i -> generateSequence { line(i) }.takeWhile { it.isNotEmpty() }.toList() }
            // Only a CONNECT to the API host on port 443 is served, and every other connection is
            // closed. An empty head throws, and the caller's runCatching absorbs it.
            if (!head.first().startsWith("CONNECT api.listenbrainz.org:443")) return plain.close()
            plain.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".toByteArray())
            (tls.socketFactory.createSocket(plain, null, true) as SSLSocket).use { t ->
                val i = t.inputStream
                // Header lines inside the tunnel are read until the blank line. The content-length
                // name is matched ignoring case. When it is missing, the length is 0 and the body
                // is empty.
                val length = generateSequence { line(i) }.takeWhile { it.isNotEmpty() }.toList()
                    .firstOrNull { it.startsWith("content-length:", true) }?.substringAfter(':')?.trim()?.toInt() ?: 0
                val body = String(i.readNBytes(length))
                // Only playing-now submissions are recorded.
                if ("playing_now" in body) now += body
                // A fixed two-byte JSON reply with Connection: close, so the client reads exactly
                // that much and the socket can be closed.
                t.outputStream.write("HTTP/1.1 200 OK\r\nContent-Length: 2\r\nConnection: close\r\n\r\n{}".toByteArray())
            }
        }

        /**
         * Returns a line without its CR LF. At end of stream it returns an empty string, so the
         * header loops stop there as well.
         */
        private fun line(i: InputStream): String? = generateSequence { i.read().takeIf { it >= 0 } }
            .takeWhile { it != '\n'.code }.map { it.toChar() }.joinToString("").trimEnd('\r')

        /**
         * Closing the listener ends the accept loop. Restoring the old factory keeps the test
         * certificate from affecting anything that runs later.
         */
        override fun close() {
            File(Home.dir, "listenbrainz.json").delete()
            proxy.close(); shut.close(); store.delete()
            HttpsURLConnection.setDefaultSSLSocketFactory(was)
        }
    }
}
