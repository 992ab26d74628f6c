package app.ink.music

import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.KeyPair
import java.security.PublicKey
import kotlin.io.path.createTempDirectory
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import org.json.JSONArray
import org.json.JSONObject
import org.junit.jupiter.api.Test

/** The phone: the test plays a paired phone with the project's own Handover and Sync code. */
class PhoneTest {
    /** A phone's side of Sync: a folder of its own, and what it heard from the computer. */
    class Phone(override val dir: File) : Sync.Side {
        override val name = "test phone"
        var now: JSONObject? = null
        var heard: JSONObject? = null
        var theirsCalled = false
        override fun mine(line: JSONObject): JSONObject? = null
        override fun now() = now
        override fun loved(key: String, on: Boolean, song: JSONObject) {}
        override fun signedIn(what: String) {}
        override fun heardChanged() {}
        override fun theirs(peer: Sync.Peer, now: JSONObject?) { theirsCalled = true; heard = now }
    }

    private fun http(method: String, url: String, body: String?): Pair<Int, String> {
        val c = URL(url).openConnection() as HttpURLConnection
        c.connectTimeout = 3000; c.readTimeout = 10000; c.requestMethod = method
        if (body != null) { c.doOutput = true; c.outputStream.use { it.write(body.toByteArray()) } }
        val code = c.responseCode
        return code to ((if (code < 400) c.inputStream else c.errorStream)?.readBytes()?.decodeToString() ?: "")
    }

    private fun <T> waitFor(ms: Long, what: () -> T?): T {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) { what()?.let { return it }; Thread.sleep(50) }
        return what() ?: error("timed out")
    }

    /** The link the Phone setting shows, read as the phone reads it, and the computer's key. */
    private fun shown(): Triple<String, Handover.Link, PublicKey> {
        TubeAccount.await()
        val link = assertNotNull(Handover.read(waitFor(10_000) { TubeAccount.link.value }))
        // the phone would use the link's hosts; the test stays on this machine's loopback
        val at = "127.0.0.1:${link.port}"
        val theirs = Handover.decode(JSONObject(http("GET", "http://$at/hello", null).second).getString("key"))
        return Triple(at, link, theirs)
    }

    private fun pair(at: String, mine: KeyPair, theirs: PublicKey, hello: JSONObject): Pair<Int, String> {
        val (iv, data) = Handover.seal(mine, theirs, hello.toString())
        return http("POST", "http://$at/pair", JSONObject().put("key", Handover.encode(mine.public))
            .put("iv", iv).put("data", data).toString())
    }

    @Test
    fun pairsThroughTheShownLinkThenSyncsReportsAndSteers() {
        val phone = Phone(createTempDirectory("phone").toFile())
        val kept = Sync.Kept(phone.dir)
        val title = "phone song ${System.nanoTime()}"
        val volume = Player.volume.value
        try {
            val (at, link, theirs) = shown()
            // The code in the link is the one the computer's key gives, as the phone checks.
            assertEquals(link.code, Handover.code(theirs).replace(" ", ""))
            val mine = Handover.keys()
            val (code, text) = pair(at, mine, theirs, JSONObject().put("id", kept.id()).put("name", "test phone"))
            assertEquals(200, code, text)
            val paired = JSONObject(text)
            assertEquals(SyncHub.kept.id(), paired.getString("id"))
            assertTrue(SyncHub.peers.value.any { it.id == kept.id() })
            val syncAt = "127.0.0.1:${paired.getInt("sync")}"
            kept.put(Sync.Peer(paired.getString("id"), paired.optString("name"), Handover.kept(mine, theirs), at = syncAt))
            var peer = kept.peers().single()

            // /sync: a heard line and a love go over, the computer's love comes back.
            SyncHub.loved(Song("lnot-here", "", "desk $title", "desk", "", "", "", 1000, 1, 0, 0), true)
            File(phone.dir, "heard.jsonl").writeText(JSONObject().put("at", 1_700_000_000_000).put("title", title)
                .put("artist", "phone artist").put("id", "yx").toString() + "\n")
            kept.putLove(Sync.songKey(title, "phone artist"), true, System.currentTimeMillis(), JSONObject())
            val (sc, st) = http("POST", "http://$syncAt/sync", Sync.ask(phone, kept, peer))
            assertEquals(200, sc)
            Sync.answered(phone, kept, peer, st, syncAt)
            assertTrue(phone.theirsCalled)
            assertTrue(kept.loves().has(Sync.songKey("desk $title", "desk")))
            assertTrue(SyncHub.kept.loves().getJSONObject(Sync.songKey(title, "phone artist")).getBoolean("on"))
            assertTrue(File(Home.dir, "heard.jsonl").readLines().any { title in it && kept.id() in it })
            peer = kept.peers().single()

            // /now: what the phone plays becomes the computer's offer from that phone.
            val now = Sync.nowOf(JSONArray().put(Sync.song("ytnet${System.nanoTime()}", title, "phone artist", "", "", "", 200_000, null)),
                0, 30_000, true, "phone", System.currentTimeMillis())
            val (nc, nt) = http("POST", "http://$syncAt/now", Sync.sealed(kept, peer, JSONObject().put("now", now)))
            assertEquals(200, nc)
            assertTrue(Sync.replied(peer, nt).has("handed"))
            val offer = assertNotNull(SyncHub.theirs.value)
            assertEquals(title, offer.song.title)
            assertEquals(kept.id(), offer.peer)

            // /do: the phone steers the computer's player.
            Player.volume(50, keep = false)
            val (dc, dt) = http("POST", "http://$syncAt/do", Sync.sealed(kept, peer, JSONObject().put("do", "quieter")))
            assertEquals(200, dc)
            assertTrue(Sync.replied(peer, dt).getBoolean("ok"))
            assertEquals(45, Player.volume.value)
            // Once a phone has paired, the pairing puts itself away.
            waitFor(5000) { (TubeAccount.link.value == null && TubeAccount.code.value == null).takeIf { it } }
        } finally {
            Player.volume(volume)
            SyncHub.forget(kept.id())
            SyncHub.theirs.value = null
            File(Home.dir, "heard.jsonl").let { f -> if (f.exists()) f.writeText(f.readLines().filter { title !in it }.joinToString("") { "$it\n" }) }
            phone.dir.deleteRecursively()
        }
    }

    @Test
    fun refusesPairingsSealedForAnotherComputerAndStrangers() {
        val dir = createTempDirectory("stranger").toFile()
        val kept = Sync.Kept(dir)
        try {
            val (at, _, _) = shown()
            val before = SyncHub.peers.value
            // Sealed under some other computer's key: the computer can't open it and doesn't pair.
            val (code, _) = pair(at, Handover.keys(), Handover.keys().public, JSONObject().put("id", kept.id()))
            assertEquals(400, code)
            assertEquals(before, SyncHub.peers.value)
            assertTrue(TubeAccount.said.value.orEmpty().startsWith("that didn't work"))
            // A peer the computer never paired with is turned away by the sync port.
            val stranger = Sync.Peer("nobody", "", b64(randomBytes(32)))
            SyncHub.paired("tnet-pair", "tnet", b64(randomBytes(32)))
            try {
                val (sc, _) = http("POST", "http://127.0.0.1:${SyncHub.port()}/do",
                    Sync.sealed(kept, stranger, JSONObject().put("do", "pause")))
                assertEquals(403, sc)
                // A known id whose message isn't sealed under its key is a bad request.
                val (bc, _) = http("POST", "http://127.0.0.1:${SyncHub.port()}/now",
                    JSONObject(Sync.sealed(kept, stranger, JSONObject())).put("id", "tnet-pair").toString())
                assertEquals(400, bc)
            } finally { SyncHub.forget("tnet-pair") }
            assertFalse(SyncHub.peers.value.any { it.id == "tnet-pair" })
        } finally { TubeAccount.stop(); dir.deleteRecursively() }
    }

    @Test
    fun handoverLinksAndCodes() {
        val k = Handover.keys()
        val code = Handover.code(k.public)
        assertTrue(Regex("\\d{3} \\d{3}").matches(code), code)
        assertEquals(code, Handover.code(Handover.decode(Handover.encode(k.public))))
        assertEquals(Handover.Link(code.replace(" ", ""), 4321, listOf("10.0.0.2", "192.168.1.9")),
            Handover.read(Handover.link(code, 4321, listOf("10.0.0.2", "192.168.1.9"))))
        // Host names with letters are dropped; a link with no host, a short code or no port is none.
        assertEquals(listOf("10.0.0.2"), Handover.read("x#pair/123456/80/desk.local,10.0.0.2")?.hosts)
        assertNull(Handover.read("https://app.example/pair#123456/80/desk.local"))
        assertNull(Handover.read("https://app.example/pair#12345/80/10.0.0.2"))
        assertNull(Handover.read("https://app.example/pair#123456/0/10.0.0.2"))
        assertNull(Handover.read("https://example.com/#123456/80/10.0.0.2"))
        // Both ends of a pairing agree on the kept key; a third party's seal won't open.
        val phone = Handover.keys()
        assertEquals(Handover.kept(k, phone.public), Handover.kept(phone, k.public))
        val (iv, data) = Handover.seal(phone, k.public, "hello")
        assertEquals("hello", Handover.open(k, phone.public, iv, data))
        assertTrue(runCatching { Handover.open(k, Handover.keys().public, iv, data) }.isFailure)
    }

    @Test
    fun syncMergesLovesHeardLinesAndSignIns() {
        val a = Phone(createTempDirectory("a").toFile())
        val b = Phone(createTempDirectory("b").toFile())
        try {
            val ka = Sync.Kept(a.dir); val kb = Sync.Kept(b.dir)
            val key = b64(randomBytes(32))
            ka.put(Sync.Peer(kb.id(), "b", key)); kb.put(Sync.Peer(ka.id(), "a", key))
            // a loved it later than b unloved it; b loved another later than a unloved it.
            ka.putLove("x/one", true, 2000, JSONObject()); kb.putLove("x/one", false, 1000, JSONObject())
            ka.putLove("x/two", false, 1000, JSONObject()); kb.putLove("x/two", true, 3000, JSONObject())
            val line = JSONObject().put("at", 5).put("title", "Song").toString()
            File(a.dir, "heard.jsonl").writeText("$line\n$line\n")
            File(b.dir, "heard.jsonl").writeText(JSONObject().put("at", 5).put("title", "SONG").toString() + "\n" +
                JSONObject().put("at", 6).put("title", "Other").toString() + "\n")
            // b's server sign-in is newer than a's, so a takes it with its time.
            File(a.dir, "server-account.json").apply { writeText("old"); setLastModified(1_000_000_000_000) }
            File(b.dir, "server-account.json").apply { writeText("new"); setLastModified(1_600_000_000_000) }

            val reply = assertNotNull(Sync.answer(b, kb, Sync.ask(a, ka, ka.peers().single()), "a:1"))
            Sync.answered(a, ka, ka.peers().single(), reply, "b:1")

            for (k in listOf(ka, kb)) {
                assertTrue(k.loves().getJSONObject("x/one").getBoolean("on"))
                assertTrue(k.loves().getJSONObject("x/two").getBoolean("on"))
            }
            // The same play (time and title, any case) is kept once; only new lines are added.
            assertEquals(listOf(5L, 6L), File(a.dir, "heard.jsonl").readLines().filter { it.isNotBlank() }
                .map { JSONObject(it).getLong("at") }.distinct())
            assertEquals(3, File(a.dir, "heard.jsonl").readLines().count { it.isNotBlank() })
            assertEquals(2, File(b.dir, "heard.jsonl").readLines().count { it.isNotBlank() })
            // What came from b is not sent back to b.
            assertEquals(0, Sync.heardFrom(File(a.dir, "heard.jsonl"), 2, kb.id()).first.length())
            assertEquals("new", File(a.dir, "server-account.json").readText())
            assertEquals(1_600_000_000_000, File(a.dir, "server-account.json").lastModified())
            assertEquals("new", File(b.dir, "server-account.json").readText())
            // Both sides moved their cursors past what they hold of each other.
            assertEquals(2, ka.peers().single().gotHeard)
            assertEquals(2, kb.peers().single().gotHeard)
            // A stranger's message is not answered.
            assertNull(Sync.answer(b, kb, Sync.sealed(Sync.Kept(File(a.dir, "c").apply { mkdirs() }), Sync.Peer("c", "", key), JSONObject()), "c:1"))
        } finally { a.dir.deleteRecursively(); b.dir.deleteRecursively() }
    }
}
