/*
 * Builds "more like this" suggestions from three web sources and merges them into ranked lists.
 * Deezer lookups first turn an artist name into a cached id, then fetch radio or top tracks
 * weighted by position. Last.fm results carry their own match scores, and ListenBrainz Labs
 * answers are cached on disk for a week under [dir] and normalised to the best neighbour. [blend]
 * and [alsoLike] combine or reorder those scored lists by folded name. [namesake] tells apart
 * songs that share a title but not an artist. Every fetch fails soft to an empty list, and [dir]
 * must be set before ListenBrainz gives anything.
 */
package app.ink.music

import java.io.File
import java.io.IOException
import org.json.JSONArray
import org.json.JSONObject

/**
 * "More like this", made from Deezer, Last.fm and ListenBrainz.
 *
 * Deezer's /radio answers with what tends to go with an artist, its own /top
 * leads out the artist, and Last.fm's track.getSimilar brings another opinion.
 *
 * Last.fm is optional: with no API key its lookups come back empty rather than
 * failing.
 */
object Similar {

    /** One suggested track, with the weight its source gave it. */
    data class Track(val title: String, val artist: String, val weight: Double)

    /**
     * Deezer artist ids by lowercased, trimmed name. A name that did not
     * resolve is kept too, as null, so it is not looked up again.
     */
    private val deezerIds = HashMap<String, Long?>()

    /**
     * Returns the cached answer if there is one, including a cached null. Otherwise it searches
     * Deezer and takes the first of up to five results whose folded name equals the folded query.
     */
    private fun deezerId(artist: String): Long? {
        val key = artist.lowercase().trim()
        /**
         * The lock covers only the map, so the network search below runs without holding it.
         */
        synchronized(deezerIds) {
            if (deezerIds.containsKey(key)) return deezerIds[key]
        }
        /**
         * Any exception from the request or the parsing becomes null here.
         */
        val id = runCatching {
            JSONObject(Curation.get("https://api.deezer.com/search/artist?q=${urlEncode(artist)}&limit=5"))
                .optJSONArray("data")?.let { results ->
                    (0 until results.length()).map { results.getJSONObject(it) }
                        .firstOrNull { Curation.folded(it.optString("name")) == Curation.folded(artist) }
                        ?.optLong("id")
                }
        }.getOrNull()
        /**
         * The id is stored even when null, so a name that did not resolve is not searched again.
         */
        synchronized(deezerIds) { deezerIds[key] = id }
        return id
    }

    /**
     * Deezer's /radio for [artist], as weighted tracks. Position is the whole
     * signal: the first track weighs most, the last least.
     */
    fun deezerRadio(artist: String, limit: Int = 25): List<Track> {
        val id = deezerId(artist) ?: return emptyList()
        // With n = 25 the first track weighs 1.0 and the last 1 - 24/26 ≈ 0.077. Dividing by n + 1
        // keeps every weight above zero.
        return tracks("https://api.deezer.com/artist/$id/radio?limit=$limit") { i, n -> 1.0 - i.toDouble() / (n + 1) }
    }

    /** Deezer's top tracks for [artist], weighted the way [deezerRadio] is. */
    fun deezerTop(artist: String, limit: Int = 3): List<Track> {
        val id = deezerId(artist) ?: return emptyList()
        // Same weighting as the radio; with the default limit of 3, the weights are 1.0, 0.75 and
        // 0.5.
        return tracks("https://api.deezer.com/artist/$id/top?limit=$limit") { i, n -> 1.0 - i.toDouble() / (n + 1) }
    }

    /** The tracks of a Deezer list, weighted by [weight] from their index and the list size. */
    private fun tracks(url: String, weight: (Int, Int) -> Double): List<Track> = runCatching {
        // A reply without a "data" array gives an empty list rather than an error.
        val data = JSONObject(Curation.get(url)).optJSONArray("data") ?: return@runCatching emptyList<Track>()
        (0 until data.length()).map { data.getJSONObject(it) }.mapIndexedNotNull { i, t ->
            val name = t.optString("title").ifBlank { return@mapIndexedNotNull null }
            // Rows with a blank title or artist are dropped, but the index passed to [weight]
            // still counts them. The weights of later rows are therefore unchanged.
            val who = t.optJSONObject("artist")?.optString("name")?.ifBlank { return@mapIndexedNotNull null } ?: return@mapIndexedNotNull null
            Track(name, who, weight(i, data.length()))
        }
    }.getOrElse { emptyList() }

    /**
     * Last.fm's similar artists, with their own match scores.
     * Empty with no key or on any failure.
     */
    fun lastFmArtists(artist: String, key: String, limit: Int = 10): List<Pair<String, Double>> {
        // A blank key skips the request entirely.
        if (key.isBlank()) return emptyList()
        return runCatching {
            val root = JSONObject(Curation.get(
                "https://ws.audioscrobbler.com/2.0/?method=artist.getsimilar&artist=${urlEncode(artist)}" +
                    "&autocorrect=1&limit=$limit&api_key=$key&format=json"))
                .optJSONObject("similarartists") ?: return@runCatching emptyList<Pair<String, Double>>()
            // Any missing level of the reply yields an empty list. A "match" that does not parse
            // as a number scores 0.0.
            val a = root.optJSONArray("artist") ?: return@runCatching emptyList<Pair<String, Double>>()
            (0 until a.length()).map { a.getJSONObject(it) }
                .map { it.optString("name") to (it.optString("match").toDoubleOrNull() ?: 0.0) }
                .filter { it.first.isNotBlank() }
        }.getOrElse { emptyList() }
    }

    /** Last.fm's track.getSimilar, as weighted tracks. */
    fun lastFmTracks(title: String, artist: String, key: String, limit: Int = 60): List<Track> {
        // All three inputs must be non-blank, or no request is made.
        if (key.isBlank() || title.isBlank() || artist.isBlank()) return emptyList()
        return runCatching {
            val root = JSONObject(Curation.get(
                "https://ws.audioscrobbler.com/2.0/?method=track.getsimilar&track=${urlEncode(title)}" +
                    "&artist=${urlEncode(artist)}&autocorrect=1&limit=$limit&api_key=$key&format=json"))
                .optJSONObject("similartracks") ?: return@runCatching emptyList<Track>()
            val a = root.optJSONArray("track") ?: return@runCatching emptyList<Track>()
            (0 until a.length()).map { a.getJSONObject(it) }.mapNotNull { t ->
                val name = t.optString("name").ifBlank { return@mapNotNull null }
                val who = t.optJSONObject("artist")?.optString("name")?.ifBlank { return@mapNotNull null } ?: return@mapNotNull null
                // Like the artist lookup, an unparsable "match" scores 0.0 rather than dropping
                // the track.
                Track(name, who, t.optString("match").toDoubleOrNull() ?: 0.0)
            }
        }.getOrElse { emptyList() }
    }

    /**
     * Stays null until set from outside, and while null [listenBrainzArtists] always returns
     * empty. Marked volatile so that a value set on one thread is seen on others.
     */
    @Volatile var dir: File? = null
    private const val LABS = "https://labs.api.listenbrainz.org/similar-artists/json"
    private const val ALGORITHM = "session_based_days_7500_session_300_contribution_5_threshold_10_limit_100_filter_True_skip_30"
    /**
     * Lock that lets only one Labs request be in flight at a time. Reads from the disk cache do
     * not take it.
     */
    private val labsGate = Any()
    /**
     * Milliseconds in a day, so 7 * DAY is 604,800,000 ms.
     */
    private const val DAY = 86_400_000L

    /**
     * ListenBrainz's Labs similar artists for [artist], found through the
     * artist's MBID. Answers are kept in [dir] for a week; an artist with no
     * MBID, or no [dir], gets nothing.
     */
    fun listenBrainzArtists(artist: String, limit: Int = 10): List<Pair<String, Double>> {
        val d = dir ?: return emptyList()
        // With no id for the artist there is nothing to ask for, so the result is empty.
        val mbid = Socials.id(d, artist) ?: return emptyList()
        val f = File(d, "lb-similar-$mbid")
        // A cache file older than a week, or one that cannot be read, counts as absent and leads
        // to a fresh request.
        val body = (if (f.exists() && nowMs() - f.lastModified() < 7 * DAY) runCatching { f.readText() }.getOrNull() else null)
            ?: synchronized(labsGate) {
                runCatching {
                    val r = http("$LABS?artist_mbids=$mbid&algorithm=$ALGORITHM", headers = mapOf(
                        "User-Agent" to "ink music/0.1 (+https://music-player.example; contact@music-player.example)",
                        "Accept" to "application/json"),
                        connectTimeout = 8000, readTimeout = 15000)
                    // Any status other than 200 becomes an exception, which is logged below and
                    // ends in an empty list.
                    if (r.code != 200) throw IOException("${r.code} similar artists")
                    // Failing to write the cache is ignored, and the fetched body is still used.
                    r.text.also { runCatching { d.mkdirs(); f.writeText(it) } }
                }.onFailure { ListenBrainz.log("similar to $artist: $it") }.getOrNull()
            }
            ?: return emptyList()
        // The limit is applied after normalisation. Scores are therefore relative to the whole
        // answer's top row, not only to the rows kept.
        return runCatching { parseListenBrainz(body) }.getOrElse { emptyList() }.take(limit)
    }

    /**
     * ListenBrainz's answer as names and scores, best first. Rows without a
     * name or a positive score are dropped, and the scores are normalised to
     * the strongest neighbour so that they can be blended with Last.fm's match.
     */
    fun parseListenBrainz(text: String): List<Pair<String, Double>> {
        val a = JSONArray(text)
        val rows = (0 until a.length()).mapNotNull { a.optJSONObject(it) }
            .map { it.optString("name").trim() to it.optDouble("score", 0.0) }
            .filter { it.first.isNotEmpty() && it.second > 0 }
            .sortedByDescending { it.second }
        // The filter has already removed non-positive scores, so top is greater than zero. For
        // example, scores 40, 20 and 10 become 1.0, 0.5 and 0.25.
        val top = rows.firstOrNull()?.second ?: return emptyList()
        return rows.map { (name, score) -> name to score / top }
    }

    /** The result of [alsoLike]. */
    data class AlsoLike(

        /**
         * Indices into the given names, in display order: the ones [kin]
         * agrees about first, by its score, then the rest in their own order.
         */
        val order: List<Int>,

        val agreed: Int,

        /** Names from kin that were not among the given names, preferred ones first. */
        val extra: List<String>,

        )

    /**
     * Orders [names] by the scores in [kin] and picks up to [extra] further
     * names from [kin]. [preferred] decides which of those extras go first;
     * among equals the higher score wins.
     */
    fun alsoLike(
        names: List<String>, kin: List<Pair<String, Double>>, extra: Int, preferred: (String) -> Boolean,
    ): AlsoLike {
        /**
         * For each folded name, keeps the highest score in [kin].
         */
        val near = HashMap<String, Double>()
        for ((n, m) in kin) {
            val k = Curation.folded(n)
            if ((near[k] ?: -1.0) < m) near[k] = m
        }
        val folded = names.map { Curation.folded(it) }
        /**
         * Given names A, B and C, with kin C 0.9, A 0.4 and D 0.7, rated is [2, 0] and rest is
         * [1]. That gives an order of [2, 0, 1], agreed 2, and D as a possible extra.
         */
        val rated = names.indices.filter { near.containsKey(folded[it]) }
            .sortedByDescending { near[folded[it]] }
        val rest = names.indices.filter { !near.containsKey(folded[it]) }
        val seen = folded.toHashSet()
        /**
         * distinctBy keeps the first spelling of each folded name in [kin] order.
         */
        val fresh = kin.filter { Curation.folded(it.first) !in seen }.distinctBy { Curation.folded(it.first) }
        /**
         * Sorting by descending Boolean puts the preferred names (true) before the others. Within
         * each group the higher score comes first.
         */
        val more = fresh.sortedWith(compareByDescending<Pair<String, Double>> { preferred(it.first) }.thenByDescending { it.second })
            .take(extra.coerceAtLeast(0)).map { it.first }
        return AlsoLike(rated + rest, rated.size, more)
    }

    /** Similar artists from Last.fm and ListenBrainz, blended by [blend]. */
    fun artists(artist: String, key: String, limit: Int = 10): List<Pair<String, Double>> =
        blend(lastFmArtists(artist, key, limit), listenBrainzArtists(artist, limit), limit)

    /**
     * One list from both. A name present in both lists outranks either on its
     * own; with one list empty the other is used as it is.
     */
    fun blend(
        lastFm: List<Pair<String, Double>>, listenBrainz: List<Pair<String, Double>>, limit: Int,
    ): List<Pair<String, Double>> {
        // When only one list has entries it is returned unscaled. Its scores are therefore not
        // comparable with blended ones.
        if (listenBrainz.isEmpty()) return lastFm.take(limit)
        if (lastFm.isEmpty()) return listenBrainz.take(limit)
        val lb = listenBrainz.associate { Curation.folded(it.first) to it.second }
        val lf = lastFm.associate { Curation.folded(it.first) to it.second }
        // When a name appears in both lists, the Last.fm spelling is kept because that list is
        // added first.
        val names = LinkedHashMap<String, String>()
        (lastFm + listenBrainz).forEach { names.putIfAbsent(Curation.folded(it.first), it.first) }
        return names.map { (k, name) ->
            val a = lf[k]
            val b = lb[k]
            // With scores up to 1, a shared name scores at least 0.6 and a lone one at most 0.55.
            // For example, a = 0.8 and b = 0.5 give 0.92, while a lone 1.0 gives 0.55.
            name to if (a != null && b != null) 0.6 + 0.4 * maxOf(a, b) else 0.55 * (a ?: b ?: 0.0)
        }.sortedByDescending { it.second }.take(limit)
    }

    /**
     * SAME TITLE, DIFFERENT SONG.
     *
     * True when the bare titles match but the two credit strings, reduced to
     * sets of names, share no name at all. With no names on either side
     * there is nothing to compare, and the answer is false.
     */
    fun namesake(title: String, artist: String, seedTitle: String, seedArtist: String): Boolean {
        val t = bareTitle(title)
        // An empty bare title never counts as a namesake, even against another empty one.
        if (t.isEmpty() || t != bareTitle(seedTitle)) return false
        val mine = credits(seedArtist)
        val theirs = credits(artist)
        // "A feat. B" against "B" shares b, so the answer is false. Against "C" it would be true.
        return mine.isNotEmpty() && theirs.isNotEmpty() && mine.none { theirs.contains(it) }
    }

    /**
     * A title made comparable: lowercased, cut at the first " (", " [" or
     * " - ", and kept to letters and digits.
     */
    private fun bareTitle(s: String): String = s.lowercase()
        .substringBefore(" (").substringBefore(" [").substringBefore(" - ")
        .filter { it.isLetterOrDigit() }

    /** The names a credit string splits into, folded and kept to letters and digits. */
    private fun credits(s: String): Set<String> = s
        .split(Regex(",|&| x | feat\\.? | ft\\.? | with | and ", RegexOption.IGNORE_CASE))
        .map { Curation.folded(it).filter(Char::isLetterOrDigit) }
        .filter { it.isNotEmpty() }
        .toSet()
}
