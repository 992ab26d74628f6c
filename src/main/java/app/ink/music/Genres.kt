/*
 * Keeps a fixed table of genre groups and the Last.fm tags that count as each, plus an in-memory
 * store of each artist's fetched top tags and the time they were read. A caller uses missing to
 * find artists with no entry or one older than sixty days, calls read for each, and then uses fits
 * to test an artist against a group. save and load turn the store into one JSON object and back so
 * it can outlast the process. Every artist name is reduced to the same key, so spelling variants
 * of one artist share an entry.
 */
package app.ink.music

import org.json.JSONArray
import org.json.JSONObject

/**
 * Genre groups and the Last.fm top tags of each artist, kept with the
 * time they were read. A genre fits an artist when one of the artist's
 * top three tags is among the genre's aliases.
 */
object Genres {

    /**
     * Each genre group with the Last.fm tags that count as it; the first
     * tag is the one [tagOf] hands out.
     */
    private val TAGS: Map<String, List<String>> = linkedMapOf(
        "indie & alternative" to listOf("indie", "indie rock", "indie pop", "alternative", "alternative rock", "dream pop", "shoegaze", "post-punk", "bedroom pop", "lo-fi", "slacker rock", "art rock", "jangle pop", "noise pop", "math rock", "slowcore", "indie folk", "neo-psychedelia", "psychedelic", "garage rock", "emo", "sadcore", "chamber pop", "britpop", "new wave", "surf rock"),
        "dance & electronic" to listOf("electronic", "electronica", "house", "techno", "dance", "edm", "deep house", "uk garage", "drum and bass", "ambient", "idm", "disco", "nu disco", "trip-hop", "downtempo", "dubstep", "breakbeat", "electro", "french house"),
        "hip-hop" to listOf("hip-hop", "hip hop", "rap", "trap", "grime", "underground hip-hop", "boom bap", "drill", "conscious hip hop"),
        "r&b & soul" to listOf("rnb", "r&b", "soul", "neo-soul", "neo soul", "contemporary r&b", "funk", "alternative rnb"),
        "jazz" to listOf("jazz", "jazz fusion", "soul jazz", "nu jazz", "bebop", "free jazz", "spiritual jazz", "smooth jazz"),
        "rock" to listOf("rock", "hard rock", "classic rock", "garage rock", "punk", "punk rock", "post-punk", "stoner rock", "psychedelic rock", "grunge", "alternative rock", "indie rock", "post-hardcore", "pop punk", "surf rock"),
        "folk & acoustic" to listOf("folk", "indie folk", "acoustic", "singer-songwriter", "folk rock", "americana", "chamber folk", "freak folk"),
        "pop" to listOf("pop", "indie pop", "synthpop", "synth-pop", "electropop", "dance-pop", "art pop", "hyperpop", "bedroom pop"),
        "soundtracks & musicals" to listOf("soundtrack", "score", "musical", "film score"),
        "reggae & caribbean" to listOf("reggae", "dub", "dancehall", "ska", "soca", "roots reggae"),
        "blues" to listOf("blues", "blues rock", "delta blues", "electric blues"),
        "latin" to listOf("latin", "reggaeton", "latin pop", "cumbia", "salsa", "bachata", "latin rock"),
        "brazilian" to listOf("brazilian", "mpb", "bossa nova", "tropicalia", "samba", "baile funk"),
        "african" to listOf("afrobeat", "afrobeats", "african", "amapiano", "highlife"),
        "classical" to listOf("classical", "modern classical", "neoclassical", "contemporary classical", "piano"),
        "metal" to listOf("metal", "heavy metal", "black metal", "doom metal", "metalcore", "death metal", "sludge metal", "progressive metal"),
        "country & americana" to listOf("country", "americana", "alt-country", "bluegrass", "country rock"),
        "k-pop" to listOf("k-pop", "kpop"),
        "j-pop" to listOf("j-pop", "jpop", "city pop"),
    )

    /**
     * linkedMapOf keeps insertion order, so names come out in the order the table lists them, all
     * lowercase.
     */
    val names: List<String> get() = TAGS.keys.toList()

    /**
     * Case-insensitive, so "Hip-Hop" gives "hip-hop". An unknown group gives null.
     */
    fun tagOf(genre: String): String? = TAGS[genre.lowercase()]?.firstOrNull()

    /** The groups carrying a given tag. */
    fun genresOf(tag: String): List<String> = TAGS.filterValues { tag in it }.keys.toList()

    /** Each artist's tags and the time they were read, by artist key. */
    private val kept = HashMap<String, Pair<List<String>, Long>>()
    /** How long read tags stay fresh before the artist is asked again (60 days). */
    private const val KEEP = 60L * 86_400_000L

    /** Whether [genre] names one of the known genre groups. */
    fun known(genre: String): Boolean = TAGS.containsKey(genre.lowercase())

    /**
     * Keeps only the text before the first ", ", trimmed and lowercased. For example, "Nina
     * Simone, Duke Ellington" becomes "nina simone".
     */
    private fun key(artist: String) = artist.substringBefore(", ").trim().lowercase()

    /** The stored tags, when [artist] has any. */
    fun tags(artist: String): List<String>? = kept[Genres.key(artist)]?.first

    /**
     * Whether one of the artist's top three stored tags is an alias of
     * the genre.
     */
    fun fits(artist: String, genre: String): Boolean {
        // An unknown group fails at once.
        val aliases = TAGS[genre.lowercase()] ?: return false
        // An artist that was never read has no entry and fails here. One stored with an empty list
        // fails at the next line.
        val tags = kept[key(artist)]?.first ?: return false
        // Only the first three tags count. With tags ["rock", "indie", "shoegaze", "dream pop"],
        // "indie & alternative" fits through "indie", and "dream pop" is never checked.
        return tags.take(3).any { it in aliases }
    }

    /** Artists never read, or read too long ago. */
    fun missing(artists: Collection<String>, now: Long): List<String> =
        artists.map { it.substringBefore(", ").trim() }
            .filter { it.isNotEmpty() }
            .distinctBy { Genres.key(it) }
            .filter {
                // The check is by key, but the list returns the trimmed name with the first
                // spelling seen, and that name is what read is later given.
                val got = kept[Genres.key(it)]
                // The comparison is strict, so an entry exactly sixty days old still counts as
                // fresh.
                got == null || now - got.second > KEEP
            }

    /**
     * Reads the artist's top tags from Last.fm (autocorrected, at most
     * eight) and keeps them. An error reply fails the read, except
     * `error 6`, which is kept as an artist with no tags.
     */
    fun read(artist: String, lastFmKey: String, now: Long): Boolean = try {
        // If the request throws or the reply is not a JSON object, control jumps to the catch and
        // nothing is stored.
        val reply = JSONObject(
            Curation.get(
                "https://ws.audioscrobbler.com/2.0/?method=artist.gettoptags&artist=" +
                    urlEncode(artist) + "&autocorrect=1&api_key=" + lastFmKey + "&format=json"
            )
        )
        // Error 6 falls through. Its reply has no toptags, so an empty list is stored with the
        // time, and the artist is not asked again for sixty days.
        if (reply.has("error") && reply.optInt("error") != 6) false
        else {
        // Only the first eight tags are kept, in reply order.
        val tags = reply.optJSONObject("toptags")?.optJSONArray("tag")?.let { arr ->
            (0 until minOf(arr.length(), 8)).map {
                // Names are lowercased and trimmed so they compare equal to the lowercase aliases.
                // An entry without a name gives "".
                arr.getJSONObject(it).optString("name").lowercase().trim()
            }
        } ?: emptyList()
        // Stamping with now restarts the sixty-day window for this artist.
        kept[key(artist)] = tags to now
        true
        }
    } catch (_: Throwable) {
        // Nothing is kept, so the artist stays missing and is asked again.
        false
    }

    /** Encoded for disk — a stamp and a tag list an artist key leads. */
    fun save(): String = JSONObject().apply {
        // The output has the shape {"nina simone":{"at":1700,"tags":["jazz","soul"]}}.
        kept.forEach { (k, v) ->
            put(k, JSONObject()
                .put("at", v.second)
                .put("tags", JSONArray().apply { v.first.forEach { put(it) } }))
        }
    }.toString()

    /** Lift kept tags off disk; returns a failure instead of throwing. */
    fun load(text: String): Result<Unit> = try {
        val obj = JSONObject(text)
        // Entries are merged over what is already kept: matching keys are replaced and the rest
        // remain. Keys are stored as written, without passing through key.
        obj.keys().forEach { k ->
            val v = obj.optJSONObject(k) ?: return@forEach
            // A missing "tags" array yields an empty list rather than a failure.
            val arr = v.optJSONArray("tags")
            val tags = if (arr == null) emptyList()
            else (0 until arr.length()).map { arr.optString(it) }
            // A missing "at" reads as 0, so missing treats the entry as stale and the artist is
            // read again.
            kept[k] = tags to v.optLong("at")
        }
        Result.success(Unit)
    } catch (t: Throwable) {
        Result.failure(t)
    }

}
