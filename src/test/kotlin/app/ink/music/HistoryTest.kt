/*
 * Checks History. add keeps a Heard record in heard.jsonl only when its heard time reaches ENOUGH.
 * read skips broken lines and songs by blocked artists. Listened.now is a summary that counts
 * plays by song id and by "a:" plus the lower-cased artist name, and it is updated after a delay,
 * so the tests poll for it. Test ids carry a nanoTime so that strip can remove exactly their lines
 * afterwards.
 */
package app.ink.music

import java.io.File
import org.junit.jupiter.api.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class HistoryTest {
    private val file = File(Home.dir, "heard.jsonl")
    private fun heard(id: String, artist: String, ms: Long = 60_000) =
        History.Heard(System.currentTimeMillis(), id, "Tlib Tune", artist, "", "", ms)
    /**
     * Rewrites the file without the lines that hold the tag, and ends every kept line with its own
     * newline so later appends start on a fresh line.
     */
    private fun strip(tag: String) { if (file.exists()) file.writeText(file.readLines().filterNot { tag in it }.joinToString("") { "$it\n" }) }

    @Test fun aPlayHeardLongEnoughIsKeptAndCounted() {
        val id = "l-tlib-h${System.nanoTime()}"
        try {
            // One millisecond under ENOUGH is not kept, so the count below is 1 and not 2.
            History.add(heard(id, "Tlib Singer, Tlib Guest", History.ENOUGH - 1))
            History.add(heard(id, "Tlib Singer, Tlib Guest", History.ENOUGH))
            assertEquals(1, History.read().count { it.id == id })
            assertTrue(LibraryMade.until { Listened.now.value.plays[id] == 1 })
            // The credit is split at the comma, and each artist is counted under its own
            // lower-cased key.
            assertEquals(1, Listened.now.value.plays["a:tlib guest"])
        } finally { strip(id) }
    }

    @Test fun aBrokenLineAndABlockedArtistAreLeftOut() {
        val id = "l-tlib-h${System.nanoTime()}"
        val was = Blocked.artistsText()
        try {
            History.add(heard(id + "a", "Tlib Heard"))
            // A line cut off mid-JSON sits between two good records, to show that read skips it
            // and carries on.
            file.appendText("{\"at\": \"$id broken\n")
            History.add(heard(id + "b", "Tlib Hidden"))
            // Blocked after the record was written, so the filter is applied when the file is read
            // and not when a play is added.
            Blocked.artistsFrom("Tlib Hidden")
            assertEquals(listOf(id + "a"), History.read().map { it.id }.filter { it.startsWith(id) })
            // the summary follows the latest read, however the reads before it ran
            History.add(heard(id + "c", "Tlib Heard"))
            assertTrue(LibraryMade.until { id + "c" in Listened.now.value.plays })
            // The pause lets any slower summary run finish, so the check sees the final state and
            // not a passing one.
            Thread.sleep(300)
            assertEquals(setOf(id + "a", id + "c"), Listened.now.value.plays.keys.filter { it.startsWith(id) }.toSet())
        } finally { Blocked.artistsFrom(was); strip(id) }
    }
}
