/*
 * Checks Blocked's artist and song lists. Both are read from text one line per entry, with
 * duplicates that differ only in case dropped. They are kept in blocked.json and matched either
 * against a Song or a title/artist pair. Each test saves the current text first and puts it back
 * in finally, so the user's real lists survive.
 */
package app.ink.music

import java.io.File
import org.json.JSONObject
import org.junit.jupiter.api.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class BlockedTest {
    /**
     * Only the id, title and artist change between calls; the path points nowhere, because
     * matching never reads the file.
     */
    private fun song(title: String, artist: String, id: String = "l-tlib-b") =
        Song(id, "/nowhere/$id.wav", title, artist, "", "lf", artist, 1000, 1, 0, 0)

    @Test fun aBlockedArtistIsHiddenWhereverCredited() {
        val was = Blocked.artistsText()
        try {
            // what the blocked row's KEEP hands over
            Blocked.artistsFrom("Tlib Band\n\n  tlib band \n")
            assertEquals(listOf("Tlib Band"), Blocked.kept.value.artists)
            assertTrue(Blocked.hides(song("Any", "Someone feat. tlib band")))
            assertTrue(Blocked.hides("Any", "Other & Tlib Band"))
            // A credit that only starts with the blocked name is not hidden, so matching needs the
            // whole artist name.
            assertFalse(Blocked.hides(song("Any", "Tlib Bandits")))
            val kept = JSONObject(File(Home.dir, "blocked.json").readText()).getJSONArray("artists")
            assertEquals(listOf<Any>("Tlib Band"), kept.toList())
            // blocked from a song credited "A & B", the first artist is kept, as a lookup splits it
            Blocked.blockArtist("Tlib Duo & Tlib Guest")
            assertTrue(Blocked.hides(song("Any", "Tlib Duo")))
        } finally { Blocked.artistsFrom(was) }
        assertFalse(Blocked.hides(song("Any", "Tlib Band")))
    }

    @Test fun songLinesAreReadAsArtistDashTitle() {
        val was = Blocked.songsText()
        try {
            // Each line splits at its first " - ", so "Night - Day" stays whole as the title. A
            // line with no dash, one with an empty artist and a case duplicate are all dropped,
            // which leaves one Song with an empty id.
            Blocked.songsFrom("Tlib Band - Night - Day\nnot a song\n - no artist\ntlib band - night - day\n")
            assertEquals(listOf(Blocked.Song("", "Night - Day", "Tlib Band")), Blocked.kept.value.songs)
            // A title that adds a suffix such as "(live)" is still hidden, but a shorter title
            // ("Night") is not.
            assertTrue(Blocked.hides("Night - Day (live)", "Tlib Band"))
            assertFalse(Blocked.hides("Night", "Tlib Band"))
            // a song blocked from its menu is hidden by its id too
            Blocked.blockSong(song("Tlib Solo", "Tlib Player", "l-tlib-solo"))
            assertTrue(Blocked.hides(song("Renamed", "Someone", "l-tlib-solo")))
        } finally { Blocked.songsFrom(was) }
    }
}
