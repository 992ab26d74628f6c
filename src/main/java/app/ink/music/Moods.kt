/*
 * Fetches the feed's moods and genres, caches them, counts how often each is opened, picks ones
 * that suit the current time, and starts a station for a chosen one. read loads fresh moods from
 * the network and writes the cache, and kept reads that cache back without any network. open and
 * lean raise the counts held in the StateFlow and rewrite the whole map to disk. station fetches
 * three sources at once and passes their blend to Player.
 */
package app.ink.music

import java.io.File
import java.time.DayOfWeek
import java.time.LocalDateTime
import java.time.format.TextStyle
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

// Moods — the moods and genres of the feed, and which of them fit the moment.
object Moods {

    // Genres in display order.
    val GENRES = listOf(
        "Indie & alternative", "Dance & electronic", "Hip-hop", "R&B & soul", "Jazz",
        "Rock", "Folk & acoustic", "Pop", "Soundtracks & musicals", "Reggae & caribbean", "Blues",
        "Latin", "Brazilian", "African", "Classical", "Metal", "Country & Americana", "K-Pop",
        "J-Pop", "Decades", "Songwriters & producers",
    )

    // Words that mark a regional category.
    val REGIONAL = listOf(
        "latin", "bollywood", "indian", "k-pop", "kpop", "j-pop", "arab", "turk", "african",
        "brazil", "mandopop", "cantopop", "opm", "punjabi", "tamil", "telugu", "desi", "afro",
        "reggaeton", "mexican", "french", "german", "italian", "spanish", "korean", "japanese", "chinese",
    )

    private val file = File(Home.cache, "moods.json")

    // How often each mood or genre was opened, kept across launches.
    private val opened = File(Home.dir, "moods-opened.json")
    /**
     * Loaded once when the object is first used; a missing or malformed file gives an empty map.
     */
    val counts = MutableStateFlow(
        runCatching {
            val o = JSONObject(opened.readText())
            o.keys().asSequence().associateWith { o.getInt(it) }
        }.getOrDefault(emptyMap()),
    )

    // Position in the genre list; unknown titles go last.
    fun rank(title: String) = GENRES.indexOfFirst { it.equals(title, true) }.let { if (it < 0) GENRES.size else it }

    /**
     * Returns null if the cache is missing, unparsable, or any entry lacks one of its three
     * fields.
     */
    fun kept(): List<InnerTube.Mood>? = runCatching {
        val a = JSONArray(file.readText())
        List(a.length()) { a.getJSONObject(it) }.map {
            InnerTube.Mood(it.getString("title"), it.getString("params"), it.getBoolean("genre"))
        }
    }.getOrNull()

    /**
     * Runs on the IO dispatcher. An empty network result gives null and leaves the cache
     * untouched, and a failed write is swallowed, so the list is still returned.
     */
    suspend fun read(): List<InnerTube.Mood>? = withContext(Dispatchers.IO) {
        InnerTube().moods().takeIf { it.isNotEmpty() }?.also { list ->
            runCatching {
                Home.write(file, JSONArray(list.map { m -> JSONObject().put("title", m.title).put("params", m.params).put("genre", m.genre) }).toString())
            }
        }
    }

    /**
     * Keyed by the raw title, the same key open uses, so both kinds of count add up in one entry.
     */
    fun lean(title: String) {
        // A lean counts for three opens.
        counts.value = counts.value + (title to ((counts.value[title] ?: 0) + 3))
        // The whole map is rewritten each time, and write errors are ignored, so the in-memory
        // counts can run ahead of the file.
        runCatching { Home.write(opened, JSONObject(counts.value).toString()) }
    }

    fun open(m: InnerTube.Mood) {
        // Replacing the map rather than mutating it lets the StateFlow emit; for example, {"Jazz":
        // 2} becomes {"Jazz": 3}.
        counts.value = counts.value + (m.title to ((counts.value[m.title] ?: 0) + 1))
        runCatching { Home.write(opened, JSONObject(counts.value).toString()) }
    }

    // Up to three moods that fit the hour and the day of the week.
    fun now(all: List<InnerTube.Mood>): List<InnerTube.Mood> {
        val t = LocalDateTime.now()
        val wknd = t.dayOfWeek == DayOfWeek.SATURDAY || t.dayOfWeek == DayOfWeek.SUNDAY
        // Saturday counts here as well, so Friday and Saturday evenings both lead with Party.
        val fri = t.dayOfWeek == DayOfWeek.FRIDAY || t.dayOfWeek == DayOfWeek.SATURDAY
        // For example, Tuesday at 18:00 gives Chill, Feel good, Romance; hours 0 to 4 fall to the
        // last branch.
        val wanted = when (t.hour) {
            in 5..8 -> if (wknd) listOf("Feel good", "Chill", "Romance") else listOf("Commute", "Energize", "Feel good")
            in 9..16 -> if (wknd) listOf("Feel good", "Chill", "Energize") else listOf("Focus", "Feel good", "Chill")
            in 17..20 -> if (fri) listOf("Party", "Feel good", "Chill") else listOf("Chill", "Feel good", "Romance")
            in 21..23 -> if (fri) listOf("Party", "Romance", "Chill") else listOf("Chill", "Romance", "Sleep")
            else -> listOf("Sleep", "Chill", "Sad")
        }.toMutableList()
        // A mood outside the usual set goes first.
        all.firstOrNull {
            // The prepended mood pushes the last wanted name out through take(3).
            !it.genre && it.title !in setOf(
                "Chill", "Commute", "Energize", "Feel good", "Focus", "Gaming",
                "Party", "Romance", "Sad", "Sleep", "Workout",
            )
        }?.let { wanted.add(0, it.title) }
        // Matching ignores case, and names with no match in all are dropped, so fewer than three
        // can come back.
        return wanted.mapNotNull { w -> all.firstOrNull { it.title.equals(w, true) } }.take(3)
    }

    // The moment in words: day, part of the day and season.
    fun said(): String {
        val t = LocalDateTime.now()
        // The buckets differ from now's; for example, a Monday at 13:00 in July reads "a monday
        // afternoon in summer".
        val part = when (t.hour) { in 5..11 -> "morning"; in 12..16 -> "afternoon"; in 17..20 -> "evening"; else -> "night" }
        val season = when (t.monthValue) { 12, 1, 2 -> "winter"; in 3..5 -> "spring"; in 6..8 -> "summer"; else -> "autumn" }
        return "a ${t.dayOfWeek.getDisplayName(TextStyle.FULL, Locale.ENGLISH).lowercase()} $part in $season"
    }

    // Open a mood or genre and start a playlist that fits it.
    suspend fun station(m: InnerTube.Mood, picked: List<Picks.Shown> = emptyList()) = coroutineScope {
        // the mood's own playlists, interleaved track by track
        val theirs = async(Dispatchers.IO) {
            // A failed mood page gives no tracks, while a single failed playlist only gives an
            // empty deck.
            runCatching {
                // Decks are merged round-robin; for example, sizes 3 and 1 give a1, b1, a2, a3.
                val decks = InnerTube().mood(m.params).take(4)
                    .mapNotNull { it.items.firstOrNull { t -> t.kind == InnerTube.Kind.PLAYLIST } }
                    .map { runCatching { InnerTube().tracks(it.id, 30).map(YouTube::song).shuffled() }.getOrDefault(emptyList()) }
                (0 until (decks.maxOfOrNull { it.size } ?: 0)).flatMap { i -> decks.mapNotNull { it.getOrNull(i) } }
            }.getOrDefault(emptyList())
        }
        // the picks, looked up on YouTube
        val finds = picked.shuffled().take(30).map { s -> async(Dispatchers.IO) { YouTube.find(s.pick.title, s.pick.artist) } }
        // and what you've got in the library that fits the genre
        val yours = if (m.genre) Library.songs.value.filter { Genres.fits(it.artist, m.title) }.shuffled().take(24) else emptyList()
        // Picks that YouTube couldn't find are dropped; the lambda gives blend a lowercased
        // title|artist key for each song.
        val songs = GenreStation.blend(finds.mapNotNull { it.await() }, yours, theirs.await(), { "${it.title}|${it.artist}".lowercase() })
        // With nothing to play, the player's state is left as it was.
        if (songs.isEmpty()) return@coroutineScope
        if (!Player.radio.value) Player.radio(true)
        Player.play(songs)
    }
}
