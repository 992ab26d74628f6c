package app.ink.music

import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.unit.Density
import java.io.File
import org.json.JSONObject
import kotlin.math.abs
import org.junit.jupiter.api.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

class SettingsTest {
    /** The settings page drawn offscreen, driven by taps at the words it shows. */
    private class Page : AutoCloseable {
        private var t = 0L
        private val scene = ImageComposeScene(1280, 1600, Density(1f)) { SettingsPage({}, {}) }
        init { step() }

        private fun step() { repeat(4) { scene.render(t); t += 120_000_000L } }

        private fun all(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap(::all)
        private fun nodes() = scene.semanticsOwners.flatMap { all(it.unmergedRootSemanticsNode) }
        private fun words(n: SemanticsNode) = n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text }
        fun texts() = nodes().flatMap(::words)
        fun at(w: String) = nodes().filter { w in words(it) }

        fun tap(n: SemanticsNode) {
            val c = n.boundsInRoot.center
            scene.sendPointerEvent(PointerEventType.Move, c)
            scene.sendPointerEvent(PointerEventType.Press, c)
            scene.sendPointerEvent(PointerEventType.Release, c)
            step()
        }

        /** A part, down the side. */
        fun part(p: String) = tap(at(p).minByOrNull { it.boundsInRoot.left } ?: error("no part $p: ${texts()}"))

        /** A row's name, at the left edge of the part's column, under the part's heading. */
        fun row(r: String): SemanticsNode {
            val x = at(Settings.last.uppercase()).single().boundsInRoot.left
            return at(r).firstOrNull { abs(it.boundsInRoot.left - x) < 2 } ?: error("no row $r: ${texts()}")
        }

        /** The first [word] under the open row [r]: one of its choices. */
        fun pick(r: String, word: String) {
            val below = row(r).boundsInRoot.bottom
            tap(at(word).filter { it.boundsInRoot.top >= below }.minByOrNull { it.boundsInRoot.top } ?: error("$r has no $word: ${texts()}"))
        }

        override fun close() = scene.close()
    }

    /** The rows each part shows, by name, as the page lays them out. */
    private val rows = mapOf(
        "your phone" to listOf("phone"),
        "your music" to listOf("files", "server", "youtube music", "extensions", "only yours"),
        "the look" to listOf("paper", "size", "motion", "moving", "behind", "prints", "names", "lists", "places"),
        "sound" to listOf("sound", "transitions", "equalizer"),
        "offline" to listOf("loved songs", "most played", "kept as"),
        "listening" to listOf("similar", "blocked", "private", "on tour", "skip the talking", "discord", "listenbrainz", "last.fm"),
        "keys" to emptyList(),
        "about" to listOf("backup"),
    )

    @Test fun everyPartAndRowShows() {
        val was = Settings.last
        try {
            Page().use { p ->
                for (part in Settings.PARTS) {
                    p.part(part)
                    assertEquals(part, Settings.last)
                    assertTrue(part.uppercase() in p.texts(), "the $part part isn't drawn")
                    // each row opens to its controls, and closes again
                    for (r in rows.getValue(part)) {
                        val shut = p.texts()
                        p.tap(p.row(r))
                        assertTrue((p.texts() - shut.toSet()).isNotEmpty(), "the $r row didn't open")
                        p.tap(p.row(r))
                        assertEquals(shut, p.texts(), "the $r row didn't close")
                    }
                }
                p.part("keys")
                assertTrue("ctrl shift m" in p.texts() && "the mini player" in p.texts())
                p.part("about")
                assertTrue(p.texts().any { it.startsWith("yours is kept in") })
            }
        } finally { Settings.last = was }
    }

    /** Switch rows flip their objects and keep them on disk: Discord as a marker file, skipping the talk as one kept while it's off. */
    @Test fun switchesAreKept() {
        val was = Settings.last; val discord = Discord.on.value; val skip = SkipTalking.on.value
        Settings.last = "listening"
        try {
            Page().use { p ->
                p.tap(p.row("discord"))
                p.pick("discord", "on")
                assertTrue(Discord.on.value); assertTrue(File(Home.dir, "discord").exists())
                // no application to speak as: the row says so
                assertTrue("this copy of ink music has no discord application to show it with" in p.texts())
                p.pick("discord", "off")
                assertFalse(Discord.on.value); assertFalse(File(Home.dir, "discord").exists())

                p.tap(p.row("skip the talking"))
                p.pick("skip the talking", "off")
                assertFalse(SkipTalking.on.value); assertTrue(File(Home.dir, "skip-talking-off").exists())
                p.pick("skip the talking", "on")
                assertTrue(SkipTalking.on.value); assertFalse(File(Home.dir, "skip-talking-off").exists())
            }
        } finally { Discord.set(discord); SkipTalking.set(skip); Settings.last = was }
    }

    /** The look's rows keep what's picked: the size a step, rounded, until "fit the screen"; the paper in look.json. */
    @Test fun theLookIsKept() {
        val was = Settings.last; val size = Size.chosen.value; val paper = Ink.paper
        Settings.last = "the look"
        try {
            Page().use { p ->
                p.tap(p.row("size"))
                p.pick("size", "135%")
                assertEquals(1.35f, Size.chosen.value)
                assertEquals("1.35", File(Home.dir, "size").readText().trim())
                p.pick("size", p.texts().first { it.startsWith("fit the screen") })
                assertNull(Size.chosen.value); assertFalse(File(Home.dir, "size").exists())

                p.tap(p.row("paper"))
                p.pick("paper", if (paper) "black" else "white")
                assertEquals(!paper, Ink.paper)
                assertEquals(!paper, JSONObject(File(Home.dir, "look.json").readText()).getBoolean("paper"))
            }
            // the dot-matrix look: its faces and dots follow the value it is set to
            DotMatrix.set(true)
            assertTrue(Hand.dots && Hand.display == DotMatrix.doto)
        } finally { DotMatrix.set(false); Size.set(size); Ink.paper = paper; LookFile.save(); Settings.last = was }
    }
}
