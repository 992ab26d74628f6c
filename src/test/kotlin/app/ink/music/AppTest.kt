package app.ink.music

import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.InternalComposeUiApi
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.unit.Density
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.asCoroutineDispatcher
import java.io.ByteArrayInputStream
import java.io.File
import java.util.concurrent.Executor
import java.util.concurrent.LinkedBlockingQueue
import javax.sound.sampled.AudioFileFormat
import javax.sound.sampled.AudioFormat
import javax.sound.sampled.AudioInputStream
import javax.sound.sampled.AudioSystem
import org.jaudiotagger.audio.AudioFileIO
import org.jaudiotagger.tag.FieldKey
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotEquals
import kotlin.test.assertNotNull
import kotlin.test.assertTrue

/** The program's root, drawn offscreen: each place from the rail, each page over it, and back. */
class AppTest : OffscreenTest() {
    /** Two short silent songs of one record, tagged, in a folder of their own that the library is pointed at. */
    private fun library(dir: File): List<Song> {
        for (n in 1..2) {
            val f = File(dir, "low-tide-$n.wav")
            AudioSystem.write(AudioInputStream(ByteArrayInputStream(ByteArray(160_000)), AudioFormat(8000f, 16, 1, true, false), 80_000),
                AudioFileFormat.Type.WAVE, f.apply { parentFile.mkdirs() })
            AudioFileIO.read(f).apply {
                tagOrCreateAndSetDefault.apply {
                    setField(FieldKey.TITLE, "Low Tide Song $n"); setField(FieldKey.ARTIST, "Kestrel Row")
                    setField(FieldKey.ALBUM, "Low Tide"); setField(FieldKey.TRACK, "$n")
                }
                commit()
            }
        }
        Library.choose(dir)
        val end = System.currentTimeMillis() + 10_000
        while (Library.songs.value.count { it.path.startsWith(dir.path) } < 2 && System.currentTimeMillis() < end) Thread.sleep(50)
        return Library.songs.value.filter { it.path.startsWith(dir.path) }.sortedBy { it.track }
    }

    private fun nodes(scene: ImageComposeScene) = shownWords(scene)

    private fun texts(scene: ImageComposeScene) = nodes(scene).map { it.first }

    /** A press and a release on the leftmost word that reads [word]: on the rail, for a place. */
    private fun click(scene: ImageComposeScene, word: String) {
        val at = nodes(scene).filter { it.first == word }.minByOrNull { it.second.boundsInRoot.left }?.second?.boundsInRoot?.center
        assertNotNull(at, word)
        scene.sendPointerEvent(PointerEventType.Move, at)
        scene.sendPointerEvent(PointerEventType.Press, at)
        scene.sendPointerEvent(PointerEventType.Release, at)
    }

    @OptIn(InternalComposeUiApi::class)
    @Test
    fun everyPlaceAndEveryPageDrawsAndBackReturns() {
        val welcome = Welcome.showing.value
        Welcome.showing.value = false
        // the rail's phone pairing would announce itself on the network: put away for the test
        val paired = RailPair.hidden.value
        RailPair.hidden.value = true
        val failed = mutableListOf<Throwable>()
        // one thread for the scene and its effects, as the window's own is
        val ui = LinkedBlockingQueue<Runnable>()
        val scene = ImageComposeScene(1400, 900, Density(1f),
            Executor { ui.add(it) }.asCoroutineDispatcher() + CoroutineExceptionHandler { _, e -> failed += e }) { App() }
        var t = 0L
        fun frames(on: Any): List<String> {
            repeat(8) {
                Thread.sleep(20)
                while (true) (ui.poll() ?: break).run()
                scene.render(t)
                t += 80_000_000L
            }
            assertEquals(emptyList(), failed.map { it.toString() }, "$on")
            return texts(scene)
        }

        val dir = File(Home.cache, "tui-app-${System.nanoTime()}")
        val chosen = File(Home.dir, "folder").takeIf { it.exists() }?.readText()
        val songs = library(dir)
        assertEquals(2, songs.size)
        val song = songs.first()
        val mine = HereLists.make("app test ${System.nanoTime()}", listOf(song))
        val smart = SmartLists.SmartList("app-test-${System.nanoTime()}", "app test", emptyMap())
        Smart.put(smart)
        val clip = MusicVideos.Clip("vAppTest01", "a clip", "Kestrel Row", 0L)
        val pages = listOf(
            Page.Artist(song.artist), Page.Smart(smart.id),
            Page.Tube(TubeAlbum("https://music.youtube.com/playlist?list=OLAK5uy_apptest", "Low Tide", "Kestrel Row", null, 2019, "Album")),
            Page.List(mine.id, mine.name), Page.List(LOVED, "loved"), Page.Record(song.albumId, song),
            Page.Words(song.title, song.artist), Page.AddTo(song), Page.Version(song), Page.AddToMany(songs),
            Page.Show("https://feeds.example.org/app-test.xml", Podcasts.Show("https://feeds.example.org/app-test.xml", "a show")),
            Page.Year, Page.ChartsAll, Page.Chart(Charts.Chart("VLPLapptest", Charts.Kind.TOP, 100, "", "the world")),
            Page.NewReleases, Page.Import, Page.AllMoods, Page.Mood(InnerTube.Mood("Chill", "app-test-params", false)),
            Page.Festival("Bachfest Leipzig"), Page.SmartEdit(null), Page.SmartEdit(smart.id), Page.Queue, Page.Playing,
            Page.Find, Page.Settings,
            Page.SpotifyList(SpotifyHome.Item(SpotifyHome.Kind.PLAYLIST, "spotify:playlist:apptest", "a list", "by someone", null)),
            Page.Watch(clip, listOf(clip)),
            // Page.PlayOn is left out: it looks for speakers on the local network
        )
        try {
            // the first run's welcome stands in front of it all until it is through
            Welcome.showing.value = true
            assertTrue("CONTINUE" in frames("welcome") && "LISTEN" !in texts(scene))
            Welcome.showing.value = false
            Nav.go("listen")
            frames("listen")
            for (place in PLACES.drop(1) + PLACES.first()) {
                // chosen on the rail
                click(scene, place.uppercase())
                val shown = frames(place)
                assertEquals(place, Nav.place)
                // the rail names every place, whichever is on show
                assertTrue(PLACES.all { p -> shown.any { it.equals(p, ignoreCase = true) } }, "$place: $shown")
            }
            Nav.go("songs")
            val place = frames("songs")
            for (p in pages) {
                Nav.open(p)
                val page = frames(p)
                assertEquals(p, Nav.pages.last())
                assertNotEquals(place, page, "$p drew nothing of its own")
                Nav.back()
                assertTrue(Nav.pages.isEmpty(), "$p")
                assertEquals(place, frames("back from $p"), "back from $p")
            }
            // find: a typed name finds the library's artist
            Nav.open(Page.Find)
            Finding.query = "kestrel row"
            assertTrue("KESTREL ROW" in frames("find"), "no artist found")
            Finding.query = ""
            Nav.back()
            // space pauses on a record page, also once a click on its "play" word left that word focused
            PlayKit.started()
            Nav.open(Page.Record(song.albumId, song))
            frames("record")
            click(scene, "play")
            PlayKit.until("the record to play") { frames("play"); Player.now.value?.playing == true }
            scene.sendKeyEvent(KeyEvent(Key.Spacebar, KeyEventType.KeyDown))
            scene.sendKeyEvent(KeyEvent(Key.Spacebar, KeyEventType.KeyUp))
            PlayKit.until("space to pause", 3000) { frames("space"); Player.now.value?.playing == false }
            Nav.back()
        } finally {
            PlayKit.done()
            runCatching { scene.close() }
            RailPair.hidden.value = paired
            Welcome.showing.value = welcome
            HereLists.delete(mine.id)
            Smart.remove(smart.id)
            // the library goes back to the folder it had
            if (chosen != null) Library.choose(File(chosen.trim())) else { Library.choose(File(dir, "none")); File(Home.dir, "folder").delete() }
            dir.deleteRecursively()
        }
    }
}
