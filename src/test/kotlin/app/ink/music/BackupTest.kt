/*
 * Checks that Backup.save zips the keepable files of Home.dir and that Backup.restore puts them
 * back, and how restore sorts archives by their "ink-music-backup" marker. With no marker it
 * returns NotOurs and writes nothing. A "phone" marker gives Phone. A "computer" marker writes the
 * entries under "computer/" into home and returns Done with the count written. Every file the
 * tests make carries "tlib" in its name and is removed in a finally block.
 */
package app.ink.music

import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream
import org.junit.jupiter.api.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class BackupTest {
    /**
     * Writes each name/text pair as one zip entry; the nanoTime in the name gives every call its
     * own file, so several archives can sit in made at once.
     */
    private fun zip(vararg entries: Pair<String, String>) = File(Home.cache, "tlib-${System.nanoTime()}.zip").apply {
        ZipOutputStream(outputStream()).use { z -> entries.forEach { (n, t) -> z.putNextEntry(ZipEntry(n)); z.write(t.toByteArray()); z.closeEntry() } }
    }

    @Test fun aSavedBackupRestoredBringsTheSettingsBack() {
        val to = File(Home.cache, "tlib-backup.zip")
        try {
            Sorts.tap("artists", Sort.MOST)
            val n = Backup.save(to)
            assertTrue(n > 0)
            // Changed after saving, so restore has to overwrite LATELY for the check to pass.
            Sorts.tap("artists", Sort.LATELY)
            // Done carries the same count that save returned.
            assertEquals(Backup.Back.Done(n), Backup.restore(to))
            Sorts.start()
            assertEquals(Sort.MOST, Sorts.of("artists").sort)
        } finally { to.delete(); File(Home.dir, "sorts.json").delete(); Sorts.start() }
    }

    @Test fun onlyKeepableFilesGoInAndOnlyOursComeBack() {
        val home = Home.dir
        // An update file and a half-written .part file sit in home to show that save leaves both
        // out.
        val log = File(home, "updates/tlib.bin").apply { parentFile.mkdirs(); writeText("x") }
        val part = File(home, "tlib.json.part").apply { writeText("x") }
        val mine = File(home, "tlib-kept/a.txt").apply { parentFile.mkdirs(); writeText("mine") }
        val to = File(Home.cache, "tlib-left.zip")
        val made = mutableListOf(to)
        try {
            Backup.save(to)
            val names = ZipFile(to).use { z -> z.entries().toList().map { it.name } }
            assertTrue("computer/tlib-kept/a.txt" in names)
            assertFalse(names.any { "tlib.bin" in it || "tlib.json.part" in it })

            // no marker: not ours, nothing written
            made += zip("computer/tlib-kept/a.txt" to "theirs")
            // Restore with no marker must leave the local text untouched, as the next line checks.
            assertEquals(Backup.Back.NotOurs, Backup.restore(made.last()))
            assertEquals("mine", mine.readText())
            // a phone's backup
            made += zip("ink-music-backup" to "phone", "loved.json" to "{}")
            assertEquals(Backup.Back.Phone, Backup.restore(made.last()))
            // a name climbing out of home is not written
            made += zip("ink-music-backup" to "computer", "computer/../tlib-out.txt" to "out", "computer/tlib-kept/a.txt" to "back")
            // Only the one entry that stays inside home counts; the "../" entry is skipped and the
            // marker entry is not counted, so the result is 1 and not 2.
            assertEquals(Backup.Back.Done(1), Backup.restore(made.last()))
            assertFalse(File(home.parentFile, "tlib-out.txt").exists())
            assertEquals("back", mine.readText())
        } finally {
            // The update folder is deleted only after its file, because File.delete leaves a
            // directory that still has files in it.
            log.delete(); log.parentFile.delete(); part.delete(); mine.parentFile.deleteRecursively()
            File(home.parentFile, "tlib-out.txt").delete(); made.forEach { it.delete() }
        }
    }
}
