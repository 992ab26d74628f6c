/*
 * Builds mood suggestions from the clock and song lists from Last.fm tag charts. now() turns the
 * weekday and hour into three mood keys and looks each one up in ALL. songs() fetches top tracks
 * for each of a mood's tags and top artists for the excluded tags, then interleaves and filters
 * the tracks. The week number picks the chart page and seeds each shuffle, so a mood's list stays
 * the same within a week and changes between weeks. A request that fails for one tag gives an
 * empty list for that tag instead of throwing.
 */
package app.ink.music

import kotlinx.datetime.DayOfWeek
import kotlinx.datetime.LocalDateTime
import org.json.JSONObject
import kotlin.random.Random

// Ink Moods — music picked by feeling. A mood names only genre tags; Last.fm answers with real
// artists and real tracks. Every mood can also carry a `not` list of tags whose top artists are
// filtered out of its songs.
object InkMoods {

    // Tags whose top artists are left out of every mood.
    private val NEVER = listOf("k-pop", "kpop", "korean", "girl group", "j-pop")

    /**
     * The order of tags matters: songs() interleaves their tracks in this order, so the first tag
     * leads each round.
     */
    data class Mood(
        val key: String,
        val name: String,
        val line: String,          // the one calm line under it
        val tags: List<String>,
        /** tags whose top artists this mood leaves out */
        val not: List<String> = emptyList(),
    )

    /** The palette — by feeling, not by genre. */
    val ALL = listOf(
        Mood("after", "after hours", "for when everyone's gone home",
            listOf("dream pop", "slowcore", "trip-hop")),
        Mood("golden", "golden hour", "the light going orange",
            listOf("jangle pop", "sunshine pop", "yacht rock")),
        Mood("sunday", "slow sunday", "coffee, nowhere to be",
            listOf("indie folk", "bossa nova", "soul jazz")),
        Mood("focus", "deep focus", "no words, just the work",
            listOf("ambient", "post-rock", "modern classical")),
        Mood("floor", "dance floor", "the night's still young",
            listOf("nu disco", "french house", "deep house")),
        Mood("drive", "night drive", "headlights and empty roads",
            listOf("synthwave", "coldwave", "krautrock"), listOf("pop")),
        Mood("bedroom", "bedroom", "made at home, heard at home",
            listOf("bedroom pop", "lo-fi", "slacker rock"), listOf("hip-hop", "rap")),
        Mood("fuzz", "fuzz", "loud, warm, a little blown out",
            listOf("shoegaze", "noise pop", "garage rock")),
        Mood("cosmic", "cosmic", "somewhere out past the moon",
            listOf("psychedelic", "space rock", "neo-psychedelia")),
        Mood("rain", "rainy day", "windows, grey light, a long song",
            listOf("sadcore", "chamber pop", "singer-songwriter")),
        Mood("soul", "soul kitchen", "warm, low, and a little sweet",
            listOf("neo-soul", "funk", "soul")),
        Mood("wake", "wake up", "out the door, moving",
            listOf("indie rock", "dance-punk", "post-punk revival")),
    )

    // Sped-up, slowed, karaoke and remastered versions are left out
    private val versions = Regex("\\b(sped ?up|slowed|nightcore|karaoke|8d audio|bass ?boosted|remaster(ed)?)\\b",
        RegexOption.IGNORE_CASE)

    /** Three moods for this hour of this day. Deterministic: the same hour on the same day
     *  always offers the same moods. */
    fun now(at: LocalDateTime = localNow()): List<Mood> {
        // Friday counts as going out but not as weekend, and Sunday the reverse, so a Friday at
        // 22:00 offers floor, drive, after while a Sunday at 22:00 offers after, drive, cosmic.
        val weekend = at.dayOfWeek == DayOfWeek.SATURDAY || at.dayOfWeek == DayOfWeek.SUNDAY
        val going = at.dayOfWeek == DayOfWeek.FRIDAY || at.dayOfWeek == DayOfWeek.SATURDAY
        // Hours 0 to 4 fall through to the else branch.
        val keys = when (at.hour) {
            in 5..8 -> if (weekend) listOf("sunday", "golden", "soul") else listOf("wake", "bedroom", "golden")
            in 9..11 -> if (weekend) listOf("sunday", "soul", "bedroom") else listOf("focus", "bedroom", "wake")
            in 12..16 -> if (weekend) listOf("golden", "fuzz", "soul") else listOf("focus", "golden", "fuzz")
            in 17..20 -> if (going) listOf("floor", "golden", "soul") else listOf("golden", "soul", "rain")
            in 21..23 -> if (going) listOf("floor", "drive", "after") else listOf("after", "drive", "cosmic")
            else -> listOf("after", "drive", "rain") // past midnight
        }
        // A key with no matching mood in ALL is dropped, so the list would then hold fewer than
        // three.
        return keys.mapNotNull { k -> ALL.firstOrNull { it.key == k } }
    }

    /** A mood's songs. Fresh every `week` so it isn't a static playlist; artists from the
     *  mood's `not` tags and from [NEVER] are filtered out. */
    fun songs(m: Mood, key: String, week: Long = today().toEpochDays() / 7): List<Pair<String, String>> {
        // With a blank key no request is made at all.
        if (key.isBlank()) return emptyList()
        // round-robin across the tags; a different page per week changes the whole list
        val each = m.tags.mapIndexed { i, tag ->
            val page = 1 + ((week + i) % 4).toInt()
            // The page cycles 1 to 4 and is offset per tag; for week 5 the second tag (i = 1) gets
            // (5 + 1) % 4 = 2, so page 3.
            runCatching {
                val enc = urlEncode(tag)
                val j = JSONObject(Curation.get(
                    "https://ws.audioscrobbler.com/2.0/?method=tag.gettoptracks&tag=$enc&limit=50&page=$page&api_key=$key&format=json"))
                // If the response has no tracks object, that tag contributes nothing instead of
                // failing.
                val arr = j.optJSONObject("tracks")?.optJSONArray("track") ?: return@runCatching emptyList<Pair<String, String>>()
                (0 until arr.length()).map { arr.getJSONObject(it) }.map {
                    // A track without an artist gets an empty name, which the final filter drops.
                    it.optString("name") to (it.optJSONObject("artist")?.optString("name") ?: "")
                }
            }.getOrDefault(emptyList()).shuffled(Random(week * 31 + i))
        }
        // Every artist name is lowercased into one set. A lookup that fails adds no names, so
        // fewer artists are excluded.
        val out = (NEVER + m.not).flatMap { tag ->
            runCatching {
                val enc = urlEncode(tag)
                val j = JSONObject(Curation.get(
                    "https://ws.audioscrobbler.com/2.0/?method=tag.gettopartists&tag=$enc&limit=300&api_key=$key&format=json"))
                val arr = j.optJSONObject("topartists")?.optJSONArray("artist") ?: return@runCatching emptyList<String>()
                (0 until arr.length()).map { arr.getJSONObject(it).optString("name").lowercase() }
            }.getOrDefault(emptyList())
        }.toHashSet()
        // Counts the tracks already kept for each lowercased artist.
        val by = HashMap<String, Int>()
        // Column i takes the i-th track from each tag's list, skipping lists that are too short.
        // Lists of sizes 3, 1 and 2 give a0, b0, c0, a1, c1, a2.
        val cols = (0 until (each.maxOfOrNull { it.size } ?: 0)).flatMap { i -> each.mapNotNull { it.getOrNull(i) } }
        // An artist counts only once a track passes every other check, and each artist gets at
        // most two. Duplicates are then removed by artist and title, ignoring case, and the result
        // is cut to 80 songs.
        return cols.filter { (t, a) ->
            when {
                // Drops blank fields and any title that matches the alternate-version pattern.
                t.isBlank() || a.isBlank() || t.contains(versions) -> false
                // Compares lowercase names, since the excluded set was built in lowercase.
                a.lowercase() in out -> false
                else -> { val k = a.lowercase(); val n = by[k] ?: 0; if (n >= 2) false else { by[k] = n + 1; true } }
            }
        }.distinctBy { (t, a) -> "${a}/$t".lowercase() }.take(80)
    }
}
