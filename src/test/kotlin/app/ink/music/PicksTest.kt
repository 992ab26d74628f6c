/*
 * Checks the picks logic: one test writes a kept picks file and expects `Picks.start` to show it
 * as written, and the others call Curation's functions directly with fixed picks and check
 * matching keys, the turn order between sources, the record of the day, the critics' remarks and
 * the picks matched to artists you play. Every pick is built by `pick`, whose defaults make a
 * record from source "a" picked now.
 */
package app.ink.music

import app.ink.music.Curation.Pick
import java.io.File
import kotlinx.datetime.LocalDate
import org.json.JSONArray
import org.json.JSONObject
import org.junit.jupiter.api.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

class PicksTest {
    /**
     * Defaults: source "a", picked now, a record, nothing said; only the fields a test cares about
     * are passed.
     */
    private fun pick(title: String, artist: String, from: String = "a", at: Long = nowMs(), record: Boolean = true, said: String = "") =
        Pick(record, title, artist, from, said, "", at)

    // The picks read last time are shown from what is kept, without asking the web again.
    @Test fun keptPicksAreShown() {
        val rec = Picks.Shown(pick("Blue", "Joni Mitchell", said = "a quiet record"), null, listOf("a", "b"))
        val song = Picks.Shown(pick("River", "Joni Mitchell", record = false), "http://127.0.0.1:9/r.png", listOf("c"))
        val critics = File(Home.dir, "critics.json")
        Home.cache.mkdirs()
        // Written in the shape `Picks.json` produces, with `at` set to now so the kept picks are
        // recent.
        Picks.file.writeText(JSONObject().put("at", nowMs()).put("v", 9).put("checked", true).put("today", Picks.json(rec))
            .put("records", JSONArray(listOf(Picks.json(rec)))).put("songs", JSONArray(listOf(Picks.json(song)))).toString())
        critics.writeText("[]")
        try {
            Picks.readAt = 0L // a listen page drawn by another test may have started the picks already
            Picks.start()
            // Each list comes back equal to what was kept, so nothing was fetched or reordered.
            assertEquals(listOf(rec), Picks.records.value)
            assertEquals(listOf(song), Picks.songs.value)
            assertEquals(rec, Picks.today.value)
            // `start` set `readAt` again, so the kept picks count as fresh.
            assertFalse(Curation.stale(Picks.readAt))
        } finally { Picks.file.delete(); critics.delete() }
    }

    // Match keys, fair turns between sources, and the record of the day.
    @Test fun picksAreMatchedAndOrdered() {
        // Case, spaces and punctuation are dropped: "The XX" and "Islands!" give "thexx/islands".
        assertEquals("thexx/islands", Curation.key(pick("Islands!", "The XX")))
        assertEquals(Curation.key(pick("Islands", "The xx")), Curation.key(pick("ISLANDS", "the-xx")))
        // Sources a and b take turns, and one INK item follows each round: a1 b1 o1, a2 b2 o2,
        // then the INK item left over.
        assertEquals(listOf("a1", "b1", "o1", "a2", "b2", "o2", "o3"),
            Curation.fair(listOf("a1", "a2", "b1", "b2", "o1", "o2", "o3")) { if (it.startsWith("o")) Curation.INK else it.take(1) })
        // Thirty days back, counted in milliseconds.
        val old = nowMs() - 30 * 86_400_000L
        val picks = listOf(pick("One", "X", "p"), pick("One", "X", "q", said = "said well"), pick("Two", "Y"),
            pick("Song", "Z", record = false), pick("Old", "W", at = old))
        // the disc named twice leads on day 0, its said pick chosen; the old one is left out while recent ones exist
        val day0 = Curation.recordsOfTheDay(picks, LocalDate.fromEpochDays(0))
        // "One" (named by p and q) leads on day 0, with q's pick that has words chosen over p's
        // blank one.
        assertEquals(listOf("said well", ""), day0.map { it.said })
        // On day 1 the order turns: "Two" leads.
        assertEquals(listOf("Two", "One"), Curation.recordsOfTheDay(picks, LocalDate.fromEpochDays(1)).map { it.title })
        // The old pick is shown when it is the only one there is.
        assertEquals(listOf("Old"), Curation.recordsOfTheDay(listOf(pick("Old", "W", at = old)), LocalDate.fromEpochDays(3)).map { it.title })
        // Matching ignores case: both sources that named "One" by "X" are given.
        assertEquals(listOf("p", "q"), Curation.namedBy(pick("one", "x"), picks))
        assertTrue(Curation.cutShort("as told by J.") && !Curation.cutShort("a fine record."))
    }

    // What critics said about a song, trimmed to the remark, and picks by artists you play.
    @Test fun picksAreReadForYou() {
        val said = listOf(
            pick("Blue", "Joni Mitchell", "pf", said = "Blue by Joni Mitchell is a record that stays with you for years"),
            pick("Blue", "Joni", "gv", said = "Every line here lands softly and exactly. Blue (Remastered) by Joni"),
            pick("Blue", "Joni Mitchell", "x", said = "too short"),
            pick("Blue", "Joni Mitchell", "y", record = false, said = "a song pick, long enough to count if it were a record"),
        )
        // The title and artist phrases are cut from each remark; the "too short" one and the song
        // pick are dropped.
        assertEquals(listOf("Every line here lands softly and exactly.", "is a record that stays with you for years"),
            Curation.saidOf(said, "Blue", "Joni Mitchell").map { it.said })
        val picks = listOf(pick("A", "The National", at = 3), pick("B", "Bon Iver & The National", at = 2), pick("C", "Nobody", at = 1), pick("D", "Bon Iver", at = 4))
        // An artist is matched however it is written; for A and B the count 9 of "THE NATIONAL"
        // wins over 5 and 2, and the pick by "Nobody" is left out.
        val yours = Curation.yours(picks, mapOf("national" to 5, "THE NATIONAL" to 9, "bon iver" to 2, "x" to 100))
        // Here the result runs by `at`, newest first: D at 4, A at 3, B at 2.
        assertEquals(listOf("D" to "bon iver", "A" to "THE NATIONAL", "B" to "THE NATIONAL"), yours.map { it.pick.title to it.artist })
        // Equal neighbours are moved apart.
        assertEquals(listOf("a", "b", "a"), Curation.apart(listOf("a", "a", "b")) { it })
    }
}
