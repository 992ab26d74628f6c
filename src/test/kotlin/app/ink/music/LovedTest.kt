/*
 * Checks Loved. toggle adds or removes a song's id in Loved.ids and writes the ids to loved.json,
 * which the test polls because the file can lag. A station id is not added. start reads the kept
 * ids even when another entry in the file is broken. The song id carries a nanoTime so runs do not
 * collide.
 */
package app.ink.music

import java.io.File
import org.json.JSONObject
import org.junit.jupiter.api.Test
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertTrue

class LovedTest {
    private val file = File(Home.dir, "loved.json")
    /**
     * A missing or unreadable file counts as no ids, so the polls can wait without throwing.
     */
    private fun keptIds() = runCatching { JSONObject(file.readText()).getJSONArray("ids").toList() }.getOrDefault(emptyList<Any>())

    @Test fun aLovedSongIsKeptAndLetGo() {
        val s = Song("l-tlib-love${System.nanoTime()}", "/nowhere/x.wav", "Tlib Loved", "Tlib", "", "lf", "Tlib", 1000, 1, 0, 0)
        Loved.toggle(s)
        assertTrue(s.id in Loved.ids.value)
        // A loved song has a time it was loved.
        assertNotNull(Loved.lovedAt(s))
        assertTrue(LibraryMade.until { s.id in keptIds() })
        Loved.toggle(s)
        assertFalse(s.id in Loved.ids.value)
        assertTrue(LibraryMade.until { s.id !in keptIds() })
        // a station carries no heart
        val station = s.copy(id = "s-tlib-station")
        Loved.toggle(station)
        // Toggling the station copy changes nothing, though it shares every field but the id.
        assertFalse(station.id in Loved.ids.value)
    }

    @Test fun startReadsTheKeptLovesPastABrokenEntry() {
        try {
            // The "tube" entry lacks its fields, yet the "ids" list must still load.
            file.writeText("""{"ids":["l-tlib-kept"],"tube":[{"id":"y-no-fields"}]}""")
            Loved.start()
            assertTrue("l-tlib-kept" in Loved.ids.value)
        } finally { file.writeText("{}"); Loved.start(); file.delete() }
    }
}
