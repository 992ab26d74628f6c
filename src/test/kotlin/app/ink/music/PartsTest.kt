/*
 * Drives the whole App in an ImageComposeScene whose coroutine dispatcher only queues tasks in
 * `ui`, so the scene and every effect it starts run on the test thread when `until` drains that
 * queue before each frame. `start` shuts the web and hides the welcome and the pairing rail before
 * the scene exists, and `stop` closes the scene and puts that shared state back. Each test sets or
 * reads shared stores (SyncHub, HereLists, Picking, Library, Follows, OnTour), clicks on words
 * found in the semantics tree, and waits with `until` for words to appear or go. An exception from
 * any coroutine lands in `failed` and fails the next frame.
 */
package app.ink.music

import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerButtons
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
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertTrue
import kotlin.test.fail

/** The app's root drawn offscreen, as AppTest draws it: what the phone plays, your lists, the artist page. */
class PartsTest {
    /**
     * Made first in `start` and closed last in `stop`, so the proxy settings point at the closed
     * port for the scene's whole life.
     */
    private lateinit var web: WebShut
    /**
     * Filled by the scene's CoroutineExceptionHandler; `until` asserts it is empty on every frame,
     * so an error thrown inside an effect fails the test with its text.
     */
    private val failed = mutableListOf<Throwable>()
    /**
     * Tasks handed to the scene's dispatcher; they run only when `until` polls them, so nothing
     * the scene launches moves between calls to `until`.
     */
    private val ui = LinkedBlockingQueue<Runnable>()
    /**
     * Scene clock in nanoseconds, given to each render and moved on 80 ms per frame.
     */
    private var t = 0L
    /**
     * Read when the test instance is built, before `start` sets it to false, and written back in
     * `stop`.
     */
    private val welcome = Welcome.showing.value
    private val paired = RailPair.hidden.value
    /**
     * Built in `start` with App as content; `stop` closes it.
     */
    private lateinit var scene: ImageComposeScene

    /**
     * Order matters: the web is shut and the two flags set before the scene is built, so its first
     * composition already sees them.
     */
    @BeforeTest
    fun start() {
        web = WebShut()
        Welcome.showing.value = false
        RailPair.hidden.value = true
        // one thread for the scene and its effects, as the window's own is
        scene = ImageComposeScene(1400, 1400, Density(1f),
            Executor { ui.add(it) }.asCoroutineDispatcher() + CoroutineExceptionHandler { _, e -> failed += e }) { App() }
    }

    /**
     * Undoes `start` in reverse; `runCatching` lets a failing close still reach the resets after
     * it.
     */
    @AfterTest
    fun stop() {
        runCatching { scene.close() }
        // Picks live in a shared object, so any left by a test would show a pick bar in the next.
        Picking.clear()
        Nav.go("listen")
        Welcome.showing.value = welcome
        RailPair.hidden.value = paired
        web.close()
    }

    /**
     * Every text the scene shows with its node, read from the unmerged semantics tree.
     */
    private fun nodes() = shownWords(scene)

    /** Draws frames until [ok] holds for the words on show, or fails after [ms]. */
    private fun until(what: String, ms: Long = 10_000, ok: (List<String>) -> Boolean): List<String> {
        val end = System.currentTimeMillis() + ms
        while (true) {
            // The pause gives background threads (file reads, the library) time between frames.
            Thread.sleep(20)
            // Runs queued tasks until the queue is empty, including any queued by tasks run here.
            while (true) (ui.poll() ?: break).run()
            // Render then advance: after ten frames the scene's clock stands at 800 ms, whatever
            // the wall clock says.
            scene.render(t)
            t += 80_000_000L
            // Compared as strings so a failure prints each exception's text.
            assertEquals(emptyList(), failed.map { it.toString() }, what)
            val words = nodes().map { it.first }
            if (ok(words)) return words
            // Checked after `ok`, so the frame drawn at the deadline still counts.
            if (System.currentTimeMillis() > end) fail("waited $ms ms for $what: $words")
        }
    }

    /** A press and a release on the word, with the right button when [right]. */
    private fun click(word: String, right: Boolean = false) {
        // Matches the word exactly and takes the first such node; null when none shows, which the
        // assert below turns into a failure naming the word.
        val at: Offset? = nodes().firstOrNull { it.first == word }?.second?.boundsInWindow?.center
        assertNotNull(at, word)
        click(at, right)
    }

    /** A press and a release at [at], with the right button when [right]. */
    private fun click(at: Offset, right: Boolean = false) {
        // A right click presses only the secondary button; the release always reports no buttons
        // pressed.
        val buttons = PointerButtons(isPrimaryPressed = !right, isSecondaryPressed = right)
        // A move first puts the pointer at the spot before the press, as a real mouse would.
        scene.sendPointerEvent(PointerEventType.Move, at)
        scene.sendPointerEvent(PointerEventType.Press, at, buttons = buttons)
        scene.sendPointerEvent(PointerEventType.Release, at, buttons = PointerButtons())
    }

    /**
     * The number goes into the id ("lparts1"), the path, the title and the last but one field;
     * pages show the title in capitals, so tests look for "PARTS SONG n".
     */
    private fun song(n: Int) = Song("lparts$n", "/nowhere/parts-$n.wav", "Parts Song $n", "Parts Kestrel", "Parts Tide", "laparts", "Parts Kestrel", 60_000, 1, n, 0)

    @Test
    fun whatThePhonePlaysShowsAlongTheFootWhileNothingPlaysHere() {
        Nav.go("listen")
        until("listen") { "LISTEN" in it }
        // as /now leaves it: a paired phone playing a song
        SyncHub.theirs.value = Continue.Offer("test phone", listOf(song(1)), 0, 30_000, true, System.currentTimeMillis(), "tparts", "phone")
        // The finally clears the offer even when the wait fails, so it can't linger into other
        // tests.
        try {
            until("the phone's song") { "PARTS SONG 1" in it && "playing on test phone · on phone" in it && "CONTINUE HERE" in it }
        } finally {
            SyncHub.theirs.value = null
        }
        until("the bar gone") { "playing on test phone · on phone" !in it }
    }

    @Test
    fun aSongIsTakenOutOfYourListFromItsMenuAndManyFromThePickBar() {
        // The nanoTime suffix keeps the list's name apart from any list already kept.
        val mine = HereLists.make("parts test ${System.nanoTime()}", (1..4).map(::song))
        try {
            Nav.open(Page.List(mine.id, mine.name))
            until("the list") { "PARTS SONG 4" in it }
            // the row's menu, at the second song
            click("PARTS SONG 2", right = true)
            until("the song's menu") { "take out of the list" in it }
            click("take out of the list")
            until("song 2 gone") { "PARTS SONG 2" !in it }
            // The kept list, not just the screen, loses song 2 and keeps the others in order.
            assertEquals(listOf("lparts1", "lparts3", "lparts4"), HereLists.of(mine.id)!!.songs.map { it.id })
            // two picked: the bar takes them out together and lets them go
            Picking.toggle(song(1)); Picking.toggle(song(4))
            until("the pick bar") { "2 picked" in it && "take out of the list" in it }
            click("take out of the list")
            until("songs 1 and 4 gone") { "PARTS SONG 1" !in it && "PARTS SONG 4" !in it }
            assertEquals(listOf("lparts3"), HereLists.of(mine.id)!!.songs.map { it.id })
            // After taking the songs out, the bar also empties the picks.
            assertTrue(Picking.picked.value.isEmpty())
        } finally {
            // The list is deleted even when an assert fails.
            HereLists.delete(mine.id)
        }
    }

    @Test
    fun aSongGoesIntoTheListTappedThoughAnotherHasItsName() {
        val name = "parts twin ${System.nanoTime()}"
        val first = HereLists.make(name, emptyList())
        Thread.sleep(5)
        val second = HereLists.make(name, emptyList())
        try {
            Nav.open(Page.AddTo(song(1)))
            // Both lists show their shared name in capitals, so two matching rows are awaited.
            until("both rows") { w -> w.count { it == name.uppercase() } == 2 }
            // Clicks the later of the two rows in the semantics walk; the asserts below expect
            // that row to be the second list made.
            click(nodes().last { it.first == name.uppercase() }.second.boundsInWindow.center)
            until("the add") { "added to $name" in it }
            assertEquals(listOf("lparts1"), HereLists.of(second.id)!!.songs.map { it.id })
            assertEquals(emptyList(), HereLists.of(first.id)!!.songs)
        } finally {
            HereLists.delete(first.id); HereLists.delete(second.id)
        }
    }

    @Test
    fun theArtistPageHasTheirLinksAndFollowAndTheirShowsNearYouAreOnListen() {
        // a record of theirs in a folder of its own that the library is pointed at
        val dir = File(Home.cache, "parts-${System.nanoTime()}")
        // The folder the library was pointed at, kept in Home.dir/folder; it is restored in the
        // finally.
        val chosen = File(Home.dir, "folder").takeIf { it.exists() }?.readText()
        val f = File(dir, "parts.wav")
        // 8000 bytes of 16-bit mono at 8 kHz is 4000 frames of silence, half a second.
        AudioSystem.write(AudioInputStream(ByteArrayInputStream(ByteArray(8000)), AudioFormat(8000f, 16, 1, true, false), 4000),
            AudioFileFormat.Type.WAVE, f.apply { parentFile.mkdirs() })
        // Tags the file so the library reads it as "Parts Song" by "Parts Kestrel" on "Parts
        // Tide".
        AudioFileIO.read(f).apply {
            tagOrCreateAndSetDefault.apply { setField(FieldKey.TITLE, "Parts Song"); setField(FieldKey.ARTIST, "Parts Kestrel"); setField(FieldKey.ALBUM, "Parts Tide") }
            commit()
        }
        // their links as MusicBrainz gave them before, kept
        val links = File(File(Home.cache, "socials"), "socials-" + sha1(Curation.folded("Parts Kestrel").encodeToByteArray()).hex())
        links.apply { parentFile.mkdirs() }.writeText("bandcamp https://partskestrel.bandcamp.com")
        // Started before `place` and `shows` are saved, so the saved values are the ones start
        // leaves.
        OnTour.start()
        val place = OnTour.place.value
        val shows = OnTour.shows.value
        try {
            Library.choose(dir)
            // Waits on the library's own list rather than on the screen.
            until("their song in the library", 10_000) { Library.songs.value.any { it.path == f.path } }
            Nav.open(Page.Artist("Parts Kestrel"))
            until("the artist page") { "bandcamp" in it && "follow" in it && "PARTS SONG" in it }
            click("follow")
            until("following") { "following" in it }
            assertTrue(Follows.follows("Parts Kestrel"))
            // their show in your city, on the listen page
            OnTour.place.value = Tours.Place("Leipzig, Saxony", 51.34, 12.37)
            OnTour.shows.value = listOf(Tours.Show("Parts Kestrel", "2099-03-14", "Moritzbastei", "Leipzig", "DE", "", 51.33, 12.38))
            Nav.go("listen")
            until("on tour") { "ON TOUR NEAR YOU" in it && "PARTS KESTREL" in it }
        } finally {
            Follows.set("Parts Kestrel", "", false)
            OnTour.place.value = place
            OnTour.shows.value = shows
            links.delete()
            // Without an earlier folder, the library is pointed at a subfolder that doesn't exist
            // and the folder record is removed.
            if (chosen != null) Library.choose(File(chosen.trim())) else { Library.choose(File(dir, "none")); File(Home.dir, "folder").delete() }
            // Removed only after the library has been pointed away from it.
            dir.deleteRecursively()
        }
    }
}
