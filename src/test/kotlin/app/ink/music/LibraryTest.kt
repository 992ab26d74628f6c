/*
 * LibraryMade makes short silent WAVs in Home.cache, tags them with jaudiotagger, and waits on
 * Library's flows or a running scan. LibraryTest points the library at those folders. It checks
 * scanning, adding and removing folders, the tag rules, reloading a stored library.json and the
 * Sorts ordering. Because Library scans in the background, each check waits through songs, until
 * or settle before it reads the results. One test instance serves the whole class, so made
 * collects every folder and the cleanup runs once at the end.
 */
package app.ink.music

import java.io.ByteArrayInputStream
import java.io.File
import javax.sound.sampled.AudioFileFormat
import javax.sound.sampled.AudioFormat
import javax.sound.sampled.AudioInputStream
import javax.sound.sampled.AudioSystem
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.jaudiotagger.audio.AudioFileIO
import org.jaudiotagger.tag.FieldKey
import org.json.JSONArray
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

/** Music made by the tests themselves: short silent WAVs, tagged through jaudiotagger. */
internal object LibraryMade {
    /**
     * The nanoTime suffix gives every call its own folder, even for the same name.
     */
    fun dir(name: String) = File(Home.cache, "tlib-$name-${System.nanoTime()}").apply { mkdirs() }

    /**
     * The default 4000 frames at 8000 Hz is half a second. Each 16-bit mono frame takes two zero
     * bytes, so the audio is silence.
     */
    fun wav(f: File, vararg tags: Pair<FieldKey, String>, frames: Long = 4000): File {
        f.parentFile.mkdirs()
        AudioSystem.write(AudioInputStream(ByteArrayInputStream(ByteArray(frames.toInt() * 2)),
            AudioFormat(8000f, 16, 1, true, false), frames), AudioFileFormat.Type.WAVE, f)
        // Tags are added only when some are given; commit writes them back into the file, so an
        // untagged call leaves a bare WAV.
        if (tags.isNotEmpty()) AudioFileIO.read(f).apply {
            tags.forEach { (k, v) -> tagOrCreateAndSetDefault.setField(k, v) }
            commit()
        }
        return f
    }

    /** Waits (at most 10 s) for the library to hold what [ok] asks for. */
    fun songs(ok: (List<Song>) -> Boolean): List<Song> =
        runBlocking { withTimeout(10_000) { Library.songs.first(ok) } }

    /** Waits at most [ms] for [ok]. */
    fun until(ms: Long = 10_000, ok: () -> Boolean): Boolean {
        // The deadline is counted from the start of the wait, not from each check.
        val end = System.currentTimeMillis() + ms
        // Checks every 50 ms. Past the deadline it returns false instead of throwing, so the
        // caller decides whether to assert.
        while (!ok()) { if (System.currentTimeMillis() > end) return false; Thread.sleep(50) }
        return true
    }

    /** Waits for the scan that is running, if any, to end. */
    fun settle() = runBlocking {
        (Library::class.java.getDeclaredField("scanning").apply { isAccessible = true }.get(null) as Job?)?.join()
    }
}

@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class LibraryTest {
    private val made = mutableListOf<File>()
    private fun dir(name: String) = LibraryMade.dir(name).also { made += it }

    @AfterAll fun clean() {
        // The running scan ends before the folder changes, so it cannot add songs after the
        // cleanup.
        LibraryMade.settle()
        // Choosing an empty folder leads the library away from the test folders before they are
        // deleted.
        Library.choose(dir("none"))
        LibraryMade.settle()
        made.forEach { it.deleteRecursively() }
        // Removes what the tests made Library keep in Home.dir.
        File(Home.dir, "folder").delete()
        File(Home.dir, "library.json").delete()
    }

    @Test fun chosenFolderIsScannedIntoSongsAndAlbums() {
        val d = dir("chosen")
        LibraryMade.wav(File(d, "b.wav"), FieldKey.TITLE to "Second", FieldKey.ARTIST to "Tlib Duo",
            FieldKey.ALBUM to "Tlib Record", FieldKey.TRACK to "2")
        LibraryMade.wav(File(d, "sub/a.wav"), FieldKey.TITLE to "First", FieldKey.ARTIST to "Tlib Duo",
            FieldKey.ALBUM to "Tlib Record", FieldKey.TRACK to "1")
        File(d, "notes.txt").writeText("not music")
        LibraryMade.wav(File(d, "._b.wav"))
        Library.choose(d)
        assertEquals(listOf(d.path), Library.folders.map { it.path })
        val songs = LibraryMade.songs { s -> s.count { it.path.startsWith(d.path) } == 2 }
        // "First" lies in a subfolder yet comes first, so songs are ordered by track tag and not
        // by path.
        assertEquals(listOf("First", "Second"), songs.filter { it.path.startsWith(d.path) }.map { it.title })
        val album = runBlocking { withTimeout(10_000) { Library.albums.first { a -> a.any { it.title == "Tlib Record" } } } }
            .single { it.title == "Tlib Record" }
        assertEquals("Tlib Duo", album.artist)
        assertEquals(listOf("First", "Second"), album.songs.map { it.title })
        // Looking a song up by its id gives back the same song the album holds.
        assertEquals(album.songs.first(), Library.song(album.songs.first().id))
    }

    @Test fun foldersAreAddedAndRemoved() {
        // the second folder sits inside the first: its songs are listed once
        val one = dir("one"); val two = File(one, "two")
        // Both files are untagged, so their titles come from the file names, "one" and "two".
        LibraryMade.wav(File(one, "one.wav")); LibraryMade.wav(File(two, "two.wav"))
        Library.choose(one)
        Library.add(two)
        assertEquals(listOf(one.path, two.path), Library.folders.map { it.path })
        LibraryMade.songs { s -> s.map { it.title }.containsAll(listOf("one", "two")) }
        // Waits for the scan to end, so the count is not taken from a scan that is still running.
        LibraryMade.settle()
        assertEquals(1, Library.songs.value.count { it.title == "two" })
        // the same folder again changes nothing
        val at = Library.folderAt.value
        // A new File with the same path counts as the same folder, so folderAt does not move.
        Library.add(File(two.path))
        assertEquals(at, Library.folderAt.value)
        Library.remove(one)
        assertEquals(listOf(two.path), Library.folders.map { it.path })
        LibraryMade.songs { s -> s.none { it.title == "one" } && s.any { it.title == "two" } }
        // the last folder stays
        Library.remove(two)
        // Removing the only folder left is refused, and the list stays as it was.
        assertEquals(listOf(two.path), Library.folders.map { it.path })
    }

    @Test fun tagsAreReadByTheLibrarysRules() {
        val d = dir("rules")
        LibraryMade.wav(File(d, "no tags at all.wav"))
        LibraryMade.wav(File(d, "x.wav"), FieldKey.TITLE to "Tlib Song", FieldKey.ARTIST to "Tlib A; Tlib B",
            FieldKey.ALBUM to "[Unknown Album]", FieldKey.DISC_NO to "0", FieldKey.TRACK to "3", FieldKey.YEAR to "2019-05-01")
        Library.choose(d)
        val songs = LibraryMade.songs { s -> s.count { it.path.startsWith(d.path) } == 2 }
        val plain = songs.single { it.path == File(d, "no tags at all.wav").path }
        // With no tags, the title is the file name without its extension, the artist is "unknown",
        // the album is empty, and albumId starts with "lf".
        assertEquals("no tags at all", plain.title)
        assertEquals("unknown", plain.artist)
        assertEquals("", plain.album)
        assertTrue(plain.albumId.startsWith("lf"))
        val x = songs.single { it.title == "Tlib Song" }
        // The "; " between artists becomes ", ", and the album artist is the first name.
        assertEquals("Tlib A, Tlib B", x.artist)
        assertEquals("Tlib A", x.albumArtist)
        // The placeholder album "[Unknown Album]" is read as no album.
        assertEquals("", x.album)
        // Disc "0" is read as 1, and the year is taken from the start of "2019-05-01".
        assertEquals(listOf(1, 3, 2019), listOf(x.disc, x.track, x.year))
        assertEquals("wav", x.format)
        // 4000 frames at 8000 Hz make 500 ms; the range allows for rounding in how the length is
        // read.
        assertTrue(x.duration in 400..600, "${x.duration}")
        // Songs with no album make no album entry.
        assertFalse(Library.albums.value.any { a -> a.songs.any { it.path.startsWith(d.path) } })
    }

    @Test fun startShowsTheStoredLibraryAndReadsOnlyChangedFiles() {
        val d = dir("stored")
        val kept = File(d, "kept.wav")
        val changed = File(d, "changed.wav")
        Library.choose(d)
        // The scan of the still-empty folder ends before the files appear, so the only scan that
        // can read them is the one Library.start triggers.
        LibraryMade.settle()
        LibraryMade.wav(kept, FieldKey.TITLE to "Tagged kept")
        LibraryMade.wav(changed, FieldKey.TITLE to "Tagged changed")
        val stored = File(Home.dir, "library.json")
        fun song(f: File, title: String, modified: Long) =
            Song("l" + f.name, f.path, title, "a", "", "lf" + f.name, "a", 500, 1, 0, 0, modified = modified)
        // The stored "kept" entry matches the file's real lastModified. The "changed" entry is
        // 5000 ms older, so start should trust the first and read the second again, giving "Stored
        // kept" and "Tagged changed".
        stored.writeText(JSONArray().put(json(song(kept, "Stored kept", kept.lastModified())))
            .put(json(song(changed, "Stored changed", kept.lastModified() - 5000))).toString())
        Library.start()
        LibraryMade.settle()
        assertEquals(setOf("Stored kept", "Tagged changed"), Library.songs.value.filter { it.path.startsWith(d.path) }.map { it.title }.toSet())

        // a broken stored library is read as none: the folder is read again and the file made whole
        LibraryMade.settle()
        stored.writeText("{ broken")
        File(d, "more.wav").let { LibraryMade.wav(it) }
        Library.start()
        LibraryMade.songs { s -> s.any { it.title == "more" } }
        LibraryMade.settle()
        val back = JSONArray(stored.readText())
        assertEquals(3, (0 until back.length()).count { songOf(back.getJSONObject(it)).path.startsWith(d.path) })
    }

    @Test fun placesOrderBySortsAndKeepTheChoice() {
        val file = File(Home.dir, "sorts.json")
        try {
            // scored first, highest first; the unscored follow, untouched by turning
            val years = mapOf("a" to 3.0, "b" to null, "c" to 5.0)
            // YEAR puts scored items first, highest first (c 5, a 3), then the unscored b.
            assertEquals(listOf("c", "a", "b"), Sorts.order(years.keys.toList(), Sorts.Chosen(Sort.YEAR), 0, { it }) { years[it] })
            // Turned, the scored items go lowest first (a, c), while the unscored b still comes
            // last.
            assertEquals(listOf("a", "c", "b"), Sorts.order(years.keys.toList(), Sorts.Chosen(Sort.YEAR, true), 0, { it }) { years[it] })
            // A-Z turned gives c, b, a.
            assertEquals(listOf("c", "b", "a"), Sorts.order(listOf("a", "b", "c"), Sorts.Chosen(Sort.AZ, true), 0, { it }) { null })
            // a tap chooses, a second tap turns, and the choice is read back at the next start
            Sorts.tap("albums", Sort.YEAR)
            // A second tap on the same sort turns it, which start then reads back as reversed.
            Sorts.tap("albums", Sort.YEAR)
            Sorts.start()
            assertEquals(Sorts.Chosen(Sort.YEAR, true), Sorts.of("albums"))
            // a song sort the songs place doesn't offer falls back to A-Z
            file.writeText("""{"sort-songs":"COLOUR","sort-artists":"MOST"}""")
            Sorts.start()
            assertEquals(Sort.AZ, Sorts.of("songs").sort)
            assertEquals(Sort.MOST, Sorts.of("artists").sort)
        } finally { file.delete(); Sorts.start() }
    }
}
