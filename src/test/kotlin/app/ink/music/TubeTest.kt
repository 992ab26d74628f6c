package app.ink.music

import androidx.compose.runtime.Composable
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.unit.Density
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.ProxySelector
import java.net.ServerSocket
import java.net.SocketAddress
import java.net.URI
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executor
import java.util.concurrent.LinkedBlockingQueue
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

class TubeTest {
    /** The network down: every request but this machine's own leaves through a proxy on a port nobody listens on; the hosts asked for are noted. */
    private class Down : ProxySelector(), AutoCloseable {
        val was: ProxySelector? = getDefault()
        val port = ServerSocket(0).use { it.localPort }
        val asked = CopyOnWriteArrayList<String>()
        init { setDefault(this) }
        override fun select(uri: URI): List<Proxy> {
            if (uri.host == "127.0.0.1" || uri.host == "localhost") return listOf(Proxy.NO_PROXY)
            asked += uri.host
            return listOf(Proxy(Proxy.Type.HTTP, InetSocketAddress("127.0.0.1", port)))
        }
        override fun connectFailed(uri: URI?, sa: SocketAddress?, ioe: IOException?) {}
        override fun close() = setDefault(was)
    }

    /** Draws a page until [said] shows on it, or ten seconds pass; the words shown. Its effects run on the drawing thread, as the window's do. */
    private fun shows(said: String, page: @Composable () -> Unit): List<String> {
        val ui = LinkedBlockingQueue<Runnable>()
        val scene = ImageComposeScene(1280, 900, Density(1f), Executor { ui.add(it) }.asCoroutineDispatcher()) { page() }
        fun all(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap(::all)
        fun words() = scene.semanticsOwners.flatMap { all(it.unmergedRootSemanticsNode) }
            .flatMap { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } }
        try {
            val end = System.currentTimeMillis() + 10_000
            var t = 0L
            while (System.currentTimeMillis() < end) {
                while (true) (ui.poll() ?: break).run()
                scene.render(t); t += 50_000_000L
                if (said in words()) break
                Thread.sleep(50)
            }
            return words()
        } finally { scene.close() }
    }

    /** With the network down, Find, a mood and an album page each end in what their code says, not in a crash. */
    @Test fun offlineJobsSayTheServiceCantBeReached() {
        Down().use { net ->
            // Find: the search fails (YouTube Music can't be reached), and the page says so
            Finding.query = "nina simone feeling good"
            try {
                assertNull(runBlocking { YouTube.search(Finding.query, all = true) })
                val said = "nothing on youtube music, or it couldn't be reached"
                assertTrue(said in shows(said) { FindPage({}, {}) })
            } finally { Finding.query = "" }

            // a mood: its page asks for the mood's shelves
            val mood = InnerTube.Mood("Chill", "ggMPOg1uX1JOQWZFeDByc2Jm", false)
            net.asked.clear()
            val moodSaid = "youtube music couldn't be reached"
            assertTrue(moodSaid in shows(moodSaid) { MoodPage(mood, {}, {}) })
            assertTrue("music.youtube.com" in net.asked, "the mood page asked nothing: ${net.asked}")

            // an album page, as a mood's shelf hands it on: nothing comes, and nothing is kept
            val a = tubeAlbum(InnerTube.Item(InnerTube.Kind.RECORD, "MPREb_offline1", "A Record", "Album • An Artist • 2020", null))!!
            net.asked.clear()
            val albumSaid = "youtube music gave nothing for this one"
            assertTrue(albumSaid in shows(albumSaid) { TubePage(a, {}, {}) })
            assertTrue("music.youtube.com" in net.asked, "the album page asked nothing: ${net.asked}")
            assertNull(YouTube.kept(a)); assertFalse(YouTube.keptFile(a).exists())
        }
    }

    private fun int(vararg v: Int) = ByteArray(4 * v.size).also { b -> v.forEachIndexed { i, x -> for (k in 0..3) b[4 * i + k] = (x ushr (24 - 8 * k)).toByte() } }
    private fun box(type: String, vararg parts: ByteArray): ByteArray {
        val body = parts.fold(ByteArray(0)) { a, p -> a + p }
        return int(8 + body.size) + type.toByteArray() + body
    }
    private fun full(type: String, flags: Int, vararg parts: ByteArray) = box(type, int(flags), *parts)
    private fun u32(b: ByteArray, at: Int) = (0..3).fold(0L) { v, k -> (v shl 8) or (b[at + k].toLong() and 0xff) }

    /** The boxes between [from] and [to]: type to (body start, end). */
    private fun boxes(b: ByteArray, from: Int = 0, to: Int = b.size): List<Pair<String, IntRange>> {
        val out = mutableListOf<Pair<String, IntRange>>(); var i = from
        while (i < to) { val n = u32(b, i).toInt(); out += String(b, i + 4, 4) to (i + 8 until i + n); i += n }
        return out
    }
    private fun inside(b: ByteArray, vararg path: String): IntRange =
        path.fold(0 until b.size) { r, t -> boxes(b, r.first, r.last + 1).first { it.first == t }.second }

    /** One fragment of track 1: a moof whose trun points past its mdat's head, then the mdat. */
    private fun fragment(seq: Int, tfhd: ByteArray, trunFlags: Int, rows: List<IntArray>, data: ByteArray): ByteArray {
        fun moof(offset: Int) = box("moof", full("mfhd", 0, int(seq)),
            box("traf", full("tfhd", tfhd.let { u32(it, 0).toInt() }, tfhd.copyOfRange(4, tfhd.size)),
                full("trun", trunFlags, int(rows.size, offset), *rows.map { int(*it) }.toTypedArray())))
        val size = moof(0).size
        return moof(size + 8) + box("mdat", data)
    }

    /** A fragmented audio file built box by box becomes a plain one: one mdat with every sample, and a full sample table. */
    @Test fun fragmentedDownloadBecomesPlain() {
        val samples = listOf(ByteArray(5) { 1 }, ByteArray(7) { 2 }, ByteArray(3) { 3 }, ByteArray(6) { 4 }, ByteArray(4) { 5 })
        val z = ByteArray(64)
        val stbl = box("stbl", full("stsd", 0, int(0)), full("stts", 0, int(0)), full("stsc", 0, int(0)), full("stsz", 0, int(0, 0)), full("stco", 0, int(0)))
        val moov = box("moov",
            full("mvhd", 0, int(0, 0, 1000, 0, 0x10000), z.copyOf(72), int(2)),
            box("trak",
                full("tkhd", 3, int(0, 0, 1, 0, 0), z.copyOf(60)),
                box("mdia", full("mdhd", 0, int(0, 0, 44100, 0, 0)),
                    full("hdlr", 0, int(0), "soun".toByteArray(), z.copyOf(13)),
                    box("minf", full("smhd", 0, int(0)), stbl))),
            box("mvex", full("trex", 0, int(1, 1, 1024, 0, 0))))
        val whole = box("ftyp", "iso6".toByteArray(), int(0), "iso6mp41".toByteArray()) + moov +
            // the first takes its durations from trex, each size from its trun
            fragment(1, int(0x20000, 1), 0x201, samples.take(3).map { intArrayOf(it.size) }, samples.take(3).reduce(ByteArray::plus)) +
            // the second says a duration of its own, and each sample's size and duration
            fragment(2, int(0x20008, 1, 2048), 0x301, samples.drop(3).map { intArrayOf(2048, it.size) }, samples.drop(3).reduce(ByteArray::plus))

        val out = Unfragment.plain(whole)!!
        assertEquals(listOf("ftyp", "moov", "mdat"), boxes(out).map { it.first })
        val mdat = inside(out, "mdat")
        assertTrue(samples.reduce(ByteArray::plus).contentEquals(out.copyOfRange(mdat.first, mdat.last + 1)))
        assertFalse(boxes(out, inside(out, "moov").first, inside(out, "moov").last + 1).any { it.first == "mvex" })
        val table = inside(out, "moov", "trak", "mdia", "minf", "stbl")
        fun at(t: String) = boxes(out, table.first, table.last + 1).first { it.first == t }.second.first
        // durations by run, sizes, one chunk at mdat's data
        assertEquals(listOf(2L, 3L, 1024L, 2L, 2048L), (1..5).map { u32(out, at("stts") + 4 * it) })
        assertEquals(listOf(5L) + samples.map { it.size.toLong() }, (2..7).map { u32(out, at("stsz") + 4 * it) })
        assertEquals(listOf(1L, mdat.first.toLong()), (1..2).map { u32(out, at("stco") + 4 * it) })
        // the media's length in its own scale, the movie's and the track's in the movie's
        assertEquals(3 * 1024L + 2 * 2048L, u32(out, inside(out, "moov", "trak", "mdia", "mdhd").first + 16))
        assertEquals((3 * 1024L + 2 * 2048L) * 1000 / 44100, u32(out, inside(out, "moov", "mvhd").first + 16))
        assertEquals((3 * 1024L + 2 * 2048L) * 1000 / 44100, u32(out, inside(out, "moov", "trak", "tkhd").first + 20))

        // a plain file needs nothing, and a cut-short one can't be read
        assertNull(Unfragment.plain(out))
        assertNull(Unfragment.plain(whole.copyOf(whole.size - 2)))
    }

    /** The rules that tell which upload is the song asked for (a pasted link, a whole record, a found album): tidy, then same. */
    @Test fun uploadsAreMatchedToSongs() {
        assertEquals("Feeling Good" to "Nina Simone", Pipe.tidy("Nina Simone - Feeling Good (Official Video)", "NinaSimoneVEVO"))
        assertEquals("Feeling Good" to "Nina Simone", Pipe.tidy("Feeling Good", "Nina Simone - Topic"))
        assertEquals("Jóga" to "Björk", Pipe.tidy("Björk – Jóga [Official Music Video] | 4K", "björk"))
        assertTrue(Pipe.same("Feeling Good (Remastered 2013)", "Nina Simone", "Feeling Good", "Nina Simone"))
        assertTrue(Pipe.same("Get Lucky", "Daft Punk, Pharrell Williams", "Get Lucky (feat. Pharrell Williams)", "Daft Punk"))
        assertTrue(Pipe.same("Jóga", "Björk", "Joga", "Bjork"))
        // one name a word of the other isn't the same song, nor is one title by someone else
        assertFalse(Pipe.same("Run", "Kate Bush", "Running Up That Hill", "Kate Bush"))
        assertFalse(Pipe.same("Hello", "Adele", "Hello", "Lionel Richie"))
        assertEquals("dQw4w9WgXcQ", Pipe.videoId("https://music.youtube.com/watch?v=dQw4w9WgXcQ&list=RDAMVM"))
        assertEquals("dQw4w9WgXcQ", Pipe.videoId("https://youtu.be/dQw4w9WgXcQ?si=x"))
    }
}
