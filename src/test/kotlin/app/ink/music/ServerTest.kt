/*
 * Tests the app's Server account and its update check. A real supysonic is started from the
 * command line, behind a token bridge, and small in-process HttpServers answer with fixed Subsonic
 * JSON or release files. The companion's @BeforeAll writes a one-second tone and a supysonic
 * config, adds a user and a music folder, scans it, starts the server and the bridge on free
 * ports, and polls ping until it answers ok. @AfterAll signs out, stops both processes and deletes
 * the temp directory. Tests share the Server and Library singletons, so any test that swaps
 * Server._account or the update state puts it back in finally.
 */
package app.ink.music

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.URI
import java.net.URL
import java.security.MessageDigest
import kotlin.io.path.createTempDirectory
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test

/** Your server against Debian's supysonic on 127.0.0.1 (behind the token bridge, as supysonic 0.7 takes
 *  plain passwords only); updates against a release file served here. */
class ServerTest {
    /**
     * State shared by every test: the temp directory, the started processes and the bridge's base
     * address, which stays empty until start sets it.
     */
    companion object {
        private val dir = createTempDirectory("supysonic").toFile()
        private val song = File(dir, "music/Tones/tone.wav")
        private val running = mutableListOf<Process>()
        private var base = ""

        /**
         * Binds port 0 to let the OS pick a free port, then closes the socket, so the port is free
         * but nothing holds it afterwards.
         */
        private fun port() = ServerSocket(0).use { it.localPort }

        /**
         * Each run sends its output to the same log file, which redirectOutput truncates, so on
         * failure the log holds only the last command's output.
         */
        private fun run(vararg cmd: String) =
            ProcessBuilder(*cmd).directory(dir).redirectErrorStream(true).redirectOutput(File(dir, "log")).start()

        /** One second of a 440 Hz tone, 8 kHz mono 16-bit PCM. */
        private fun wav(f: File) {
            // 8000 samples at 2 bytes each make 16000 data bytes, so the buffer is 44 + 16000 =
            // 16044 bytes.
            val n = 8000
            val b = java.nio.ByteBuffer.allocate(44 + 2 * n).order(java.nio.ByteOrder.LITTLE_ENDIAN)
            // The RIFF size is the file length minus 8: 36 + 16000 = 16036. The byte rate is 8000
            // × 2 = 16000 and the block align is 2.
            b.put("RIFF".toByteArray()).putInt(36 + 2 * n).put("WAVEfmt ".toByteArray()).putInt(16)
                .putShort(1).putShort(1).putInt(8000).putInt(16000).putShort(2).putShort(16)
                .put("data".toByteArray()).putInt(2 * n)
            // Amplitude 8000 fits in a Short. Sample 0 is 0, and each 440 Hz cycle spans about 18
            // samples.
            for (i in 0 until n) b.putShort((8000 * Math.sin(2 * Math.PI * 440 * i / 8000)).toInt().toShort())
            // Creates music/Tones so the folder scan below finds the file.
            f.parentFile.mkdirs(); f.writeBytes(b.array())
        }

        @JvmStatic @BeforeAll
        fun start() {
            // Signs out first so no account left in Home.dir from an earlier run carries into
            // these tests.
            Server.signOut()
            wav(song)
            // Points the database, cache and daemon socket into the temp directory and turns the
            // watcher off, so only the explicit scan finds songs.
            File(dir, "supysonic.conf").writeText("[base]\ndatabase_uri = sqlite:///${dir}/supysonic.db\n" +
                "[webapp]\ncache_dir = ${dir}/cache\n[daemon]\nsocket = ${dir}/supysonic.sock\nrun_watcher = no\n")
            // User, folder and scan run in this order, and each must exit 0, or the assertion
            // shows the log.
            for (cmd in listOf(listOf("user", "add", "ink", "-p", "inkpass"), listOf("folder", "add", "music", "$dir/music"),
                    listOf("folder", "scan", "music")))
                assertEquals(0, run("supysonic-cli", *cmd.toTypedArray()).waitFor(), File(dir, "log").readText())
            val sp = port(); val bp = port()
            running += run("supysonic-server", "-h", "127.0.0.1", "-p", "$sp")
            // Launches the bridge's Java source file directly with this JDK's java, passing its
            // port, the upstream supysonic address and the password.
            running += ProcessBuilder(File(System.getProperty("java.home"), "bin/java").path,
                File("stubs/supysonic/TokenBridge.java").absolutePath, "$bp", "http://127.0.0.1:$sp", "inkpass")
                .redirectErrorStream(true).redirectOutput(File(dir, "bridge.log")).start()
            base = "http://127.0.0.1:$bp"
            // Both up: the bridge passes a ping on to supysonic.
            val end = System.currentTimeMillis() + 30_000
            // Pings with the plain password through the bridge. A refused connection counts as not
            // ready through runCatching, so startup races only delay the loop.
            while (runCatching { URL("$base/rest/ping?u=ink&p=inkpass&v=1.10.2&c=t&f=json").readText() }
                    .getOrNull()?.contains("\"ok\"") != true) {
                // After 30 seconds check throws, and the message carries supysonic's log.
                check(System.currentTimeMillis() < end) { "supysonic didn't start: " + File(dir, "log").readText() }
                Thread.sleep(200)
            }
        }

        @JvmStatic @AfterAll
        fun stop() {
            Server.signOut()
            // Waits for each process to exit before its directory is deleted.
            running.forEach { it.destroy(); it.waitFor() }
            dir.deleteRecursively()
        }
    }

    /**
     * Polls every 100 ms and returns the first non-null answer, then tries once more after the
     * deadline before failing with "timed out". Callers turn a condition into a value with
     * true.takeIf.
     */
    private fun <T> waitFor(ms: Long, what: () -> T?): T {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) { what()?.let { return it }; Thread.sleep(100) }
        return what() ?: error("timed out")
    }

    @Test
    fun signsInSyncsSongsStreamsAndKeepsPlaylists() = runBlocking {
        // The base is given with a trailing slash, and sign-in still returns OK.
        assertEquals(Server.SignIn.OK, Server.signIn("$base/", "ink", "inkpass"))
        // The sign-in keeps a token, never the password.
        assertTrue("inkpass" !in File(Home.dir, "server-account.json").readText())
        // Songs come from a sync that runs after sign-in, so the test waits for them.
        val s = waitFor(20_000) { Library.songs.value.firstOrNull { it.server } }
        assertEquals("tone.wav", s.title)
        // The tone lasts one second, and it reads as 1000, so durations are kept in milliseconds.
        assertEquals(1000, s.duration)
        assertEquals(1, Server.count.value)
        // What the player is given plays the file itself.
        assertTrue(URL(assertNotNull(Server.playing(s))).readBytes().contentEquals(song.readBytes()))

        // nanoTime makes the name unique, so the lookup by name finds this playlist alone.
        val name = "tnet ${System.nanoTime()}"
        assertTrue(Server.makePlaylist(name, listOf(s)))
        val list = waitFor(10_000) { Server.playlists.value.firstOrNull { it.name == name } }
        assertTrue(list.mine)
        assertEquals(1, list.count)
        assertEquals(listOf(s), Server.playlist(list.id))
    }

    @Test
    fun signInTellsAWrongPasswordFromNoServer() = runBlocking {
        val had = Server.account.value
        assertEquals(Server.SignIn.WRONG, Server.signIn(base, "ink", "not it"))
        // port() gives a port nothing listens on, so this sign-in sees no server rather than a
        // refusal.
        assertEquals(Server.SignIn.UNREACHABLE, Server.signIn("http://127.0.0.1:${port()}", "ink", "inkpass"))
        // Neither failed sign-in replaces the account held before.
        assertEquals(had, Server.account.value)
    }

    @Test
    fun playsAreToldByTheServersOwnIds() {
        // A server that records what it's asked.
        val asked = java.util.concurrent.LinkedBlockingQueue<String>()
        val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        http.createContext("/") { x ->
            asked.add(x.requestURI.path + "?" + x.requestURI.rawQuery)
            val body = """{"subsonic-response":{"status":"ok"}}""".toByteArray()
            x.sendResponseHeaders(200, body.size.toLong()); x.responseBody.write(body); x.close()
        }
        http.start()
        val had = Server._account.value
        try {
            // A made-up salted-token account pointed at the recording server, restored in finally.
            Server._account.value = Server.Account("http://127.0.0.1:${http.address.port}", "ink", "salt", "token", "t")
            // Each pair is a call and the submission value it must send; star sends none.
            for ((call, done) in listOf({ Server.scrobble("nsong-1", true) } to "true", { Server.star("nsong-1", true) } to null)) {
                call()
                val q = assertNotNull(asked.poll(5, java.util.concurrent.TimeUnit.SECONDS))
                // The app's id "nsong-1" reaches the server as "song-1", its own id.
                assertTrue("id=song-1&" in q || q.endsWith("id=song-1"), q)
                if (done != null) assertTrue("submission=$done" in q, q)
            }
        } finally { Server._account.value = had; http.stop(0) }
    }

    @Test
    fun aListingReadOnAfterTheSignOutIsDropped() {
        // A server whose album answer comes only once the account has signed out.
        val signedOut = java.util.concurrent.CountDownLatch(1)
        val albumAsked = java.util.concurrent.CountDownLatch(1)
        val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        http.createContext("/") { x ->
            val reply = JSONObject().put("status", "ok")
            if (x.requestURI.path.endsWith("getAlbumList2")) reply.put("albumList2", JSONObject().put("album", JSONArray().put(JSONObject().put("id", "al-1"))))
            if (x.requestURI.path.endsWith("getAlbum")) {
                albumAsked.countDown(); signedOut.await(10, java.util.concurrent.TimeUnit.SECONDS)
                reply.put("album", JSONObject().put("song", JSONArray().put(JSONObject().put("id", "late-1").put("title", "Late").put("duration", 5))))
            }
            val body = JSONObject().put("subsonic-response", reply).toString().toByteArray()
            x.sendResponseHeaders(200, body.size.toLong()); x.responseBody.write(body); x.close()
        }
        http.start()
        try {
            // Lets any sync still running finish before the account is switched.
            waitFor(20_000) { true.takeIf { !Server.syncing.value } }
            Server._account.value = Server.Account("http://127.0.0.1:${http.address.port}", "ink", "salt", "token", "t")
            Server.sync()
            assertTrue(albumAsked.await(10, java.util.concurrent.TimeUnit.SECONDS))
            Server.signOut()
            signedOut.countDown()
            waitFor(10_000) { true.takeIf { !Server.syncing.value } }
            // The late song is dropped: no server songs, a zero count and no server-songs.json on
            // disk.
            assertTrue(Library.songs.value.none { it.server })
            assertEquals(0, Server.count.value)
            assertTrue(!File(Home.dir, "server-songs.json").exists())
        } finally { http.stop(0) }
    }

    @Test
    fun updatesAreFoundWhereTheSettingPoints() {
        // ink.updates points the look for releases at this machine (the pom may set it for every test).
        val at = System.getProperty("ink.updates") ?: "http://127.0.0.1:${port()}/latest.json"
        System.setProperty("ink.updates", at); System.setProperty("ink.self", "/opt/ink-music/bin/ink music")
        val u = URI(at)
        val http = HttpServer.create(InetSocketAddress("127.0.0.1", u.port), 0)
        val pkg = "package".toByteArray()
        val here = "http://127.0.0.1:${u.port}"
        http.createContext("/") { x ->
            val body = when (x.requestURI.path) {
                // The release notes "- plays faster (#12)" are expected back as "plays faster",
                // without the dash or the issue numbers.
                u.path -> JSONObject().put("tag_name", "v9.1.0").put("body", "- plays faster (#12)\n\n- mends lists (#3, #4)")
                    .put("assets", JSONArray().put(JSONObject().put("name", "ink-music_9.1.0_amd64.deb")
                        .put("browser_download_url", "$here/pkg.deb").put("size", pkg.size))
                        .put(JSONObject().put("name", "SHA256SUMS").put("browser_download_url", "$here/SHA256SUMS")))
                    .toString().toByteArray()
                "/pkg.deb" -> pkg
                // The published sum is of something else, so the download must not pass.
                else -> (MessageDigest.getInstance("SHA-256").digest("other".toByteArray())
                    .joinToString("") { "%02x".format(it) } + "  ink-music_9.1.0_amd64.deb\n").toByteArray()
            }
            x.sendResponseHeaders(200, body.size.toLong()); x.responseBody.write(body); x.close()
        }
        http.start()
        val version = Keys.version
        try {
            // 9.0.2 is older than the tag v9.1.0, so an offer is made.
            Keys.version = "9.0.2"
            Updates.check(now = true)
            val offer = waitFor(10_000) { Updates.offer.value }
            assertEquals("9.1.0", offer.version)
            assertEquals(listOf("plays faster", "mends lists"), offer.notes)
            assertEquals("$here/SHA256SUMS", offer.sums)
            Updates.take()
            assertEquals(Updating.Failed("the download doesn't match"), waitFor(10_000) { Updates.step.value as? Updating.Failed })
        } finally {
            // Restores the version and update state and removes what the check left on disk, so
            // later tests start clean.
            Keys.version = version; Updates.offer.value = null; Updates.step.value = Updating.Offered
            File(Home.dir, "update.json").delete(); File(Home.cache, "update").deleteRecursively()
            http.stop(0)
        }
    }
}
