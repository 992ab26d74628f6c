/*
 * Draws single places of the app offscreen and checks what they show, where words lie and one
 * pixel's colour. OffscreenTest shuts the web around each test and returns to the listen place
 * after it. Drawn owns an ImageComposeScene: each step renders four frames on its own clock, words
 * are found in the unmerged semantics tree, and a tap is a move, press and release at a word's
 * centre followed by a step. Each test changes shared state (library folder, heard file, welcome
 * and rail flags, follows, chart) and puts it back in its finally.
 */
package app.ink.music

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.graphics.toPixelMap
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.toSize
import java.io.File
import java.util.Calendar
import kotlinx.coroutines.runBlocking
import org.jetbrains.skia.Image
import org.json.JSONObject
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

/**
 * What the places show, drawn offscreen: frequency on listen, the ink place's moods and festivals,
 * your year's hour, the rail when short, a followed show's tile, also in the chart.
 */
class PlacesTest : OffscreenTest() {
    /**
     * Unlike PartsTest, the scene runs on its default dispatcher; `init` draws once so words can
     * be read as soon as it is built.
     */
    private class Drawn(w: Int, h: Int, density: Float = 1f, content: @Composable () -> Unit) : AutoCloseable {
        private var t = 0L
        private lateinit var image: Image
        private val scene = ImageComposeScene(w, h, Density(density), content = content)
        init { step() }

        /**
         * Four frames 120 ms apart, keeping the last image; one step moves the clock 480 ms.
         */
        fun step() = repeat(4) { image = scene.render(t); t += 120_000_000L }
        /**
         * Reads the last rendered image, with the coordinates cut down to whole pixels.
         */
        fun color(x: Float, y: Float): Color = image.toComposeImageBitmap().toPixelMap()[x.toInt(), y.toInt()]
        /**
         * The node and all below it, depth first.
         */
        private fun all(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap(::all)
        private fun words(n: SemanticsNode) = n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text }
        private fun nodes() = scene.semanticsOwners.flatMap { all(it.unmergedRootSemanticsNode) }
        fun texts() = nodes().flatMap(::words)
        /**
         * The root-space bounds of every node one of whose texts equals `w` exactly.
         */
        fun at(w: String): List<Rect> = nodes().filter { w in words(it) }.map { Rect(it.positionInRoot, it.size.toSize()) }

        fun tap(w: String) {
            // Fails with every shown text when the word isn't on screen.
            val c = at(w).firstOrNull()?.center ?: error("no $w: ${texts()}")
            scene.sendPointerEvent(PointerEventType.Move, c)
            scene.sendPointerEvent(PointerEventType.Press, c)
            scene.sendPointerEvent(PointerEventType.Release, c)
            // The step after the release lets the tap's effect reach the image.
            step()
        }

        /**
         * Each check draws one step first, for up to 15 seconds.
         */
        fun until(what: String, ok: () -> Boolean) = PlayKit.until(what, 15_000) { step(); ok() }

        override fun close() = scene.close()
    }

    @Test fun frequencyStartsFromTheListenPlaceAndPlays() {
        val dir = File(Home.cache, "places-${System.nanoTime()}").apply { mkdirs() }
        // The earlier library folder, restored in the finally.
        val chosen = File(Home.dir, "folder").takeIf { it.exists() }?.readText()
        PlayKit.wav("frequency.wav", 4.0).copyTo(File(dir, "frequency.wav"))
        Library.choose(dir)
        PlayKit.until("the folder to be read") { Library.songs.value.any { it.path.startsWith(dir.path) } }
        val song = Library.songs.value.first { it.path.startsWith(dir.path) }
        // a loved song is in frequency's pool however short it is
        Loved.toggle(song)
        // Paired with `PlayKit.done` in the finally.
        PlayKit.started()
        try {
            // The listen page alone, opening pages through Nav.
            Drawn(1400, 1600) { ListenPage(Nav::open) }.use { p ->
                assertTrue("frequency" in p.texts(), "${p.texts()}")
                p.tap("PLAY")
                // Waits on the player, not the screen: frequency's song is playing.
                p.until("frequency to play") { Player.now.value?.let { it.song.id == song.id && it.playing } == true }
                assertEquals(song.id, YourFrequency.first.value)
            }
        } finally {
            Loved.toggle(song); YourFrequency.stopped(); PlayKit.done()
            // Without an earlier folder, the library is pointed at a subfolder that doesn't exist
            // and the folder record is removed.
            if (chosen != null) Library.choose(File(chosen.trim())) else { Library.choose(File(dir, "none")); File(Home.dir, "folder").delete() }
            dir.deleteRecursively()
        }
    }

    @Test fun theInkPlaceShowsTheMoodsAndTheFestivalsSoon() {
        // Both flags saved, then set so neither covers the ink place.
        val welcome = Welcome.showing.value
        val paired = RailPair.hidden.value
        Welcome.showing.value = false
        RailPair.hidden.value = true
        // Set before drawing, so App opens on the ink place.
        Nav.go("ink")
        try {
            Drawn(1400, 2200) { App() }.use { p ->
                // three moods for this hour; a tap asks for its songs and names it under RIGHT NOW
                p.until("the moods") { InkMoods.ALL.count { it.name.uppercase() in p.texts() } == 3 }
                val mood = InkMoods.ALL.first { it.name.uppercase() in p.texts() }
                p.tap(mood.name.uppercase())
                // After the tap the mood's name also shows as written, not in capitals.
                assertTrue(mood.name in p.texts(), "${p.texts()}")
                // the festivals of ink-festivals.json that are on or near, each opening its page
                val soon = Festivals.soon(Fests.all)
                // The heading shows exactly when some festival is soon.
                assertEquals(soon.isNotEmpty(), "FESTIVALS SOON" in p.texts())
                soon.firstOrNull()?.let { f ->
                    p.tap(f.name.uppercase())
                    // A festival's tap opens its page as the last one on Nav's stack.
                    assertEquals(Page.Festival(f.name), Nav.pages.lastOrNull())
                }
            }
        } finally { Welcome.showing.value = welcome; RailPair.hidden.value = paired }
    }

    @Test fun yourYearNamesARealHourWhenNoHourReachesAMinute() {
        val file = File(Home.dir, "heard.jsonl")
        // The heard file's contents, written back in the finally, or the file deleted when there
        // was none.
        val was = file.takeIf { it.exists() }?.readText()
        // Today at 14:xx; the two plays fall one and two minutes after.
        val at = Calendar.getInstance().apply { set(Calendar.HOUR_OF_DAY, 14) }.timeInMillis
        // two plays of 40 s: a minute in all, none in any hour
        file.writeText((1..2).joinToString("") { n ->
            JSONObject().put("at", at + n * 60_000L).put("id", "l-places-$n").put("title", "Short $n").put("artist", "Kestrel Row")
                .put("album", "").put("record", "").put("ms", 40_000L).toString() + "\n"
        })
        try {
            Drawn(1400, 3000) { YearPage({}, {}) }.use { p ->
                p.until("the hours") { p.texts().any { it.startsWith("most at ") } }
                val said = p.texts().first { it.startsWith("most at ") }
                // Accepts midnight, noon or 1 to 11 with am or pm, so an hour such as "0 am" or
                // "13 pm" fails.
                assertTrue(Regex("most at (midnight|noon|([1-9]|1[01]) (am|pm))").matches(said), said)
            }
        } finally { if (was == null) file.delete() else file.writeText(was) }
    }

    @Test fun aShortRailKeepsItsWordsApart() {
        val welcome = Welcome.showing.value
        Welcome.showing.value = false
        // shown once before, so the pairing offer doesn't ask the network
        RailPair.first()
        try {
            // 120 % on a short window
            Drawn(1280, 560, 1.2f) { App() }.use { p ->
                val settings = p.at("settings").minBy { it.left }
                val below = p.at("PAIR YOUR PHONE") + p.at("made by ")
                // each word at its own height, none over another
                assertTrue(below.isNotEmpty() && (below + settings).all { it.height > 0 } && below.all { it.top >= settings.bottom },
                    "settings at $settings, below it $below")
            }
        } finally { Welcome.showing.value = welcome }
    }

    @Test fun aFollowedShowInTheChartLiesOnThePagesPaperInBoth() {
        // The chart gets the followed show straight from `Pods.top`, so it needs no fetch.
        Pods.start()
        val show = Podcasts.Show("https://feeds.example.org/places-tile.xml", "Tile Talk", "Lo Cal")
        Podcasts.follow(show, true)
        Pods.top.value = listOf(show)
        try {
            // the follows read back from what is kept, as at a start: the show is there at once in both
            runBlocking { Pods.load() }
            Drawn(1000, 1600) { Box(Modifier.fillMaxSize().background(Ink.black)) { PodcastsTab {} } }.use { p ->
                fun chart() = p.at("LISTENED TO MOST").singleOrNull()?.top ?: 0f
                p.until("the show under your shows and in the chart") {
                    // The title must show both above the chart's heading (your shows) and below it
                    // (the chart).
                    chart() > 0 && p.at("TILE TALK").any { it.top < chart() } && p.at("TILE TALK").any { it.top > chart() }
                }
                // the room between the cover (which names it too) and the title is the page's own colour
                val title = p.at("TILE TALK").filter { it.top < chart() }.maxBy { it.top }
                // Two pixels in from its left and three above its top, the pixel must be the
                // page's black.
                assertEquals(Ink.black, p.color(title.left + 2, title.top - 3))
            }
        } finally { Podcasts.follow(show, false); Pods.top.value = null; runBlocking { Pods.load() } }
    }
}
