/*
 * Checks Keep.write. A reader only ever sees the old whole text or the new whole text, missing
 * parent folders are made, and no part file is left behind. If the write fails, the old text stays
 * in place. Each test works in its own folder under Home.cache and deletes it afterwards.
 */
package app.ink.music

import java.io.File
import kotlin.concurrent.thread
import org.junit.jupiter.api.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse

class KeepTest {
    private fun dir() = File(Home.cache, "tlib-keep-${System.nanoTime()}").apply { mkdirs() }

    @Test fun aReaderOnlyEverMeetsAWholeText() {
        val d = dir()
        try {
            val f = File(d, "deep/kept.json")
            val texts = listOf("a".repeat(300_000), "b".repeat(300_000))
            Home.write(f, texts[0])
            var torn = 0
            val writer = thread { repeat(60) { Keep.write(f, texts[(it + 1) % 2]) } }
            // Reads as fast as it can while the writer runs, and counts any text that matches
            // neither whole version.
            while (writer.isAlive) if (f.readText() !in texts) torn++
            writer.join()
            assertEquals(0, torn, "a reader met a half-written file")
            assertEquals(texts[0], f.readText())
            // The folder holds only the target, so no ".part" file survived the writes.
            assertEquals(listOf("kept.json"), f.parentFile.list()!!.toList())
        } finally { d.deleteRecursively() }
    }

    @Test fun aWriteThatFailsLeavesTheOldText() {
        val d = dir()
        try {
            // the part file can't be written
            val f = File(d, "settings.json").apply { writeText("old") }
            // A folder takes the part file's name, so the write fails before the target is
            // touched.
            File(d, "settings.json.part/x").apply { parentFile.mkdirs(); writeText("") }
            assertFailsWith<java.io.IOException> { Keep.write(f, "new") }
            assertEquals("old", f.readText())
            // the part can't be moved over the target: it is not left behind
            val g = File(d, "taken").apply { mkdirs(); File(this, "x").writeText("") }
            assertFailsWith<java.io.IOException> { Keep.write(g, "new") }
            assertFalse(File(d, "taken.part").exists())
        } finally { d.deleteRecursively() }
    }
}
