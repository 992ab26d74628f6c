/*
 * Checks what Dropped does with files dropped on the window. A folder dropped while Dropped.into
 * names a list adds the folder's audio to that list, ordered by track tag, and skips other files.
 * A dropped .inkmusic file becomes a new HereLists list named after the file, and that list's page
 * is opened. Dropped.play returns a job, and the tests join it before they check anything.
 */
package app.ink.music

import java.io.File
import kotlinx.coroutines.runBlocking
import org.jaudiotagger.tag.FieldKey
import org.junit.jupiter.api.Test
import kotlin.test.assertEquals

class DroppedTest {
    @Test fun aFolderDroppedOnAListIsAddedInAlbumOrder() {
        val d = LibraryMade.dir("drop")
        LibraryMade.wav(File(d, "z.wav"), FieldKey.TITLE to "Tlib Two", FieldKey.ALBUM to "Tlib Drop", FieldKey.TRACK to "2")
        // Track 1 lies deeper and has the later-sorting file name, so "One, Two" can only come
        // from the album order and not from the path.
        LibraryMade.wav(File(d, "a/y.wav"), FieldKey.TITLE to "Tlib One", FieldKey.ALBUM to "Tlib Drop", FieldKey.TRACK to "1")
        File(d, "cover.jpg").writeText("not a song")
        val list = HereLists.make("tlib drops", emptyList())
        try {
            // The drop target is set before play and released with leave in finally.
            Dropped.into = list.id
            runBlocking { Dropped.play(listOf(d)).join() }
            assertEquals(listOf("Tlib One", "Tlib Two"), HereLists.of(list.id)!!.songs.map { it.title })
        } finally { Dropped.leave(list.id); HereLists.delete(list.id); d.deleteRecursively() }
    }

    @Test fun aDroppedListIsOpened() {
        val d = LibraryMade.dir("list")
        val song = Dropped.songsOf(listOf(LibraryMade.wav(File(d, "carried.wav"), FieldKey.TITLE to "Tlib Carried"))).single()
        val f = File(d, "tlib carried.inkmusic").apply { writeText(ListOut.inkmusic("", listOf(song))) }
        var made: HereLists.Mine? = null
        try {
            runBlocking { Dropped.play(listOf(f)).join() }
            // lastOrNull takes the newest list with that name, in case an earlier run left one
            // behind.
            made = HereLists.all.value.lastOrNull { it.name == "tlib carried" }
            assertEquals(listOf(song), made?.songs)
            // Running an empty block on the Swing thread waits for the events already queued
            // there, so the page opening has reached Nav.pages.
            javax.swing.SwingUtilities.invokeAndWait { }
            assertEquals(Page.List(made!!.id, "tlib carried"), Nav.pages.last())
        } finally { made?.let { HereLists.delete(it.id); Nav.pages.remove(Page.List(it.id, it.name)) }; d.deleteRecursively() }
    }
}
