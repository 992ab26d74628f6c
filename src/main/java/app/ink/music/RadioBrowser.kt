/*
 * Looks up internet radio stations in the radio-browser.info JSON index and turns its rows into
 * playable Station values. Requests go through get, read parses the text into JSON rows, and
 * browse builds station-search queries from an Ask, keeps only rows that pass fits and converts
 * them with station. search runs three browses in turn (by name, by free tag, by place) and drops
 * stations an earlier browse already returned. Countries, states and fetched pages are cached for
 * the life of the object, always touched inside guard.run, and only non-empty answers are stored,
 * so an empty or failed answer is asked again next time.
 */
package app.ink.music

import org.json.JSONArray
import org.json.JSONObject

/**
 * Internet radio from radio-browser.info, a free community index of streams. Stations are queued
 * by what they are: a tag ("techno"), a place, or a name. A curated tag is asked at every
 * spelling of it (lofi/lo-fi, drum and bass/dnb…) and the answers are merged.
 *
 * "Most played / most liked / trending now" are the index's own orderings, asked for directly.
 */
object RadioBrowser {
    /**
     * Request paths are appended after a slash, so every path built here starts without one.
     */
    private const val BASE = "https://all.api.radio-browser.info/json"
    private val guard = Guard()

    /** A stream, read straight to the speaker. */
    data class Station(
        val id: String,
        val name: String,
        /** What actually plays: the resolved URL the site hands out, else its raw url. */
        val url: String,
        /** Where it broadcasts from: its state, else its country — lowercase. */
        val place: String,
        /** The country as the site names it ("United States"). */
        val country: String,
        /** …and its ISO code. */
        val code: String,
        val tags: List<String>,
        val bitrate: Int,
        val codec: String,
    ) {
        /** Two small words about it: where, then how richly it carries. */
        val said: String
            get() = listOfNotNull(place.ifEmpty { null }, if (bitrate > 0) "${bitrate}k" else null).joinToString(" · ")
    }

    /** A starting tag, and which spellings of it the index answers to. */
    data class Tag(
        val word: String,
        /** Lowercase spellings to query, exact-match. */
        val variants: List<String>,
        val count: Int,
    )

    /** The curated starting tags, each with the spellings the index is asked at. */
    val GENRES: List<Tag> = listOf(
        Tag("lofi", listOf("lofi", "lo-fi"), 0),
        Tag("jazz", listOf("jazz"), 0),
        Tag("indie", listOf("indie"), 0),
        Tag("classical", listOf("classical"), 0),
        Tag("ambient", listOf("ambient"), 0),
        Tag("electronic", listOf("electronic"), 0),
        Tag("hip hop", listOf("hip hop", "hip-hop", "hiphop"), 0),
        Tag("soul", listOf("soul"), 0),
        Tag("rock", listOf("rock"), 0),
        Tag("folk", listOf("folk"), 0),
        Tag("house", listOf("house", "deep house"), 0),
        Tag("reggae", listOf("reggae", "roots reggae"), 0),
        Tag("pop", listOf("pop"), 0),
        Tag("dance", listOf("dance"), 0),
        Tag("techno", listOf("techno"), 0),
        Tag("drum and bass", listOf("drum and bass", "drum & bass", "dnb"), 0),
        Tag("dubstep", listOf("dubstep"), 0),
        Tag("disco", listOf("disco", "nu disco"), 0),
        Tag("funk", listOf("funk"), 0),
        Tag("r&b", listOf("rnb", "r&b"), 0),
        Tag("blues", listOf("blues"), 0),
        Tag("country", listOf("country"), 0),
        Tag("metal", listOf("metal", "heavy metal"), 0),
        Tag("punk", listOf("punk"), 0),
        Tag("alternative", listOf("alternative", "alternative rock"), 0),
        Tag("classic rock", listOf("classic rock"), 0),
        Tag("oldies", listOf("oldies"), 0),
        Tag("60s", listOf("60s", "60's"), 0),
        Tag("70s", listOf("70s", "70's"), 0),
        Tag("80s", listOf("80s", "80's"), 0),
        Tag("90s", listOf("90s", "90's"), 0),
        Tag("chillout", listOf("chillout", "chill"), 0),
        Tag("lounge", listOf("lounge"), 0),
        Tag("downtempo", listOf("downtempo"), 0),
        Tag("trance", listOf("trance"), 0),
        Tag("experimental", listOf("experimental"), 0),
        Tag("psychedelic", listOf("psychedelic"), 0),
        Tag("new wave", listOf("new wave"), 0),
        Tag("synthwave", listOf("synthwave", "retrowave"), 0),
        Tag("latin", listOf("latin"), 0),
        Tag("salsa", listOf("salsa"), 0),
        Tag("reggaeton", listOf("reggaeton"), 0),
        Tag("bossa nova", listOf("bossa nova"), 0),
        Tag("afrobeats", listOf("afrobeats", "afrobeat"), 0),
        Tag("world", listOf("world", "world music"), 0),
        Tag("k-pop", listOf("kpop", "k-pop"), 0),
        Tag("j-pop", listOf("jpop", "j-pop"), 0),
        Tag("anime", listOf("anime"), 0),
        Tag("gospel", listOf("gospel"), 0),
        Tag("soundtrack", listOf("soundtrack", "soundtracks"), 0),
        Tag("news", listOf("news"), 0),
        Tag("talk", listOf("talk"), 0),
    )

    /** Whether pasted text looks like a stream address rather than a page, image or document. */
    fun isStream(text: String): Boolean {
        val t = text.trim()
        // Only a single http or https token with no whitespace passes; other schemes or text with
        // spaces are rejected outright.
        if (!Regex("^https?://\\S+$", RegexOption.IGNORE_CASE).matches(t)) return false
        // Text that PastedLink.isLink accepts counts as a page link, not a stream.
        if (PastedLink.isLink(t)) return false
        val path = t.substringAfter("://").substringAfter('/', "").substringBefore('?').lowercase()
        // Only the path's ending is checked, so ".../page.html" fails while ".../stream.mp3" or an
        // extensionless path passes.
        return !Regex("\\.(html?|aspx?|jpe?g|png|gif|webp|pdf)$").containsMatchIn(path)
    }

    /** A stream pasted by hand, named after the host it lives at. */
    fun pasted(url: String): Station {
        val host = url.trim().substringAfter("://").substringBefore('/').substringBefore(':').removePrefix("www.")
        // The id is "u" plus the unsigned hex of the trimmed URL's hash, so the same link always
        // gets the same id; bitrate 0 keeps the rate out of said.
        return Station("u${url.trim().hashCode().toUInt().toString(16)}", host, url.trim(), "your link", "", "", emptyList(), 0, "")
    }

    /** Our own name for each country — shorter, what we'd actually say — by code. */
    private val SHORT = mapOf("US" to "united states", "GB" to "united kingdom", "RU" to "russia",
        "KR" to "south korea", "IR" to "iran", "VE" to "venezuela", "BO" to "bolivia", "TZ" to "tanzania",
        "SY" to "syria", "MD" to "moldova", "VN" to "vietnam", "LA" to "laos", "TW" to "taiwan",
        "CD" to "dr congo", "NL" to "netherlands", "PH" to "philippines", "AE" to "uae",
        "CZ" to "czechia", "DO" to "dominican republic")

    /** A country as we'd call it: curated short form where the index's is long or formal. */
    data class Country(val name: String, val code: String, val count: Int) {
        /** Lowercase ("brazil", "south korea"). */
        val short: String get() = SHORT[code]
            ?: name.removePrefix("The ").substringBefore(" (").substringBefore(",").lowercase()
    }

    /** The index's countries, most stations first. */
    private var countriesKept: List<Country>? = null
    /**
     * Served from the cache once a non-empty list has been fetched; until then the index is asked
     * on every call.
     */
    fun countries(): List<Country> {
        guard.run { countriesKept }?.let { return it }
        // The index sorts by station count, largest first; rows without a two-letter code or with
        // no stations are dropped, as is the one code fits also excludes.
        val c = read(get("countries?order=stationcount&reverse=true&hidebroken=true")).map { j ->
            val n = j.optString("name").trim()
            // Falls back to countrycode when iso_3166_1 is empty.
            val code = j.optString("iso_3166_1").ifEmpty { j.optString("countrycode") }
            val cnt = j.optInt("stationcount")
            Country(n, code, cnt)
        }.filter { it.code.length == 2 && it.count > 0 && it.code != "KP" }
        if (c.isNotEmpty()) guard.run { countriesKept = c }
        return c
    }

    /** A state/region: its name as the index names it, and how many stations are filed there. */
    data class State(val name: String, val count: Int)

    /**
     * The states (or regions) within one country, most stations first, at most 30. The index
     * keys by the country *name*. Fewer than two stations isn't a place worth offering.
     */
    private val statesKept = HashMap<String, List<State>>()
    /**
     * Cached per country code, and only when the answer is non-empty.
     */
    fun states(code: String): List<State> {
        guard.run { statesKept[code] }?.let { return it }
        /**
         * An unknown code gives an empty list without asking the index.
         */
        val country = countries().find { it.code == code } ?: return emptyList()
        /**
         * The country name becomes a path segment, so any "+" from urlEncode is turned into "%20":
         * "United States" becomes "United%20States".
         */
        val path = ("states/" + urlEncode(country.name).replace("+", "%20")
                + "/?order=stationcount&reverse=true&hidebroken=true")
        /**
         * Names differing only in case merge under the first row's spelling with counts summed
         * ("Bavaria" 5 and "bavaria" 3 give "Bavaria" 8). The two-station filter runs before
         * merging, so a single-station row is dropped even if it would sum past two.
         */
        val s = read(get(path)).map { j ->
            State(j.optString("name").trim(), j.optInt("stationcount"))
        }.filter { it.name.isNotEmpty() && it.count >= 2 }
            .groupBy { it.name.lowercase() }.values.map { rows -> State(rows.first().name, rows.sumOf { it.count }) }
            .sortedByDescending { it.count }.take(30)
        if (s.isNotEmpty()) guard.run { statesKept[code] = s }
        return s
    }

    /** A country by name, short name or common alias ("usa", "uk", "holland"). */
    fun countryNamed(q: String): Country? {
        // Aliases are looked up by the folded query, so they must be written in folded form.
        val k = fold(q.trim())
        mapOf("usa" to "US", "us" to "US", "uk" to "GB", "england" to "GB", "scotland" to "GB", "wales" to "GB",
            "holland" to "NL").get(k)?.let { c -> return countries().find { it.code == c } }
        // Queries under three letters match only through the aliases.
        if (k.length < 3) return null
        // An exact match on the full or short name wins; prefix matching is tried only for queries
        // of five letters or more, so a four-letter fragment must match whole.
        return countries().find { fold(it.name) == k || fold(it.short) == k }
            ?: countries().find { k.length >= 5 && (fold(it.short).startsWith(k) || fold(it.name).startsWith(k)) }
    }

    /** One search: what to ask. Every field narrows; leave any out and it widens. */
    data class Ask(
        /** Name fragment. */
        val name: String? = null,
        /** Curated tag, asked at each of its spellings. */
        val tag: Tag? = null,
        /** A free-form tag, substring-matched against the index's own tags. */
        val tagLike: String? = null,
        /** Country code ("FR"). */
        val code: String? = null,
        /** A state/region, matched exactly. */
        val state: String? = null,
        /** How the index ranks — its own orderings, asked straight, not sorted by us. */
        val order: Order = Order.PLAYED,
    )

    /** The orderings the index itself offers. */
    enum class Order(val word: String, val key: String) {
        /**
         * key is sent as the index's order field and also read back from each row by browse when
         * merging spellings.
         */
        PLAYED("most played", "clickcount"), TRENDING("trending now", "clicktrend"), LIKED("most liked", "votes"),
    }

    /** What a browse brings back. */
    data class Browsed(val stations: List<Station>, val more: Boolean)

    /** The index's answer to a path; null on any failure or non-200 answer. */
    private fun get(path: String): String? {
        /**
         * Any exception, a timeout included, gives null just as a non-200 answer does.
         */
        return try {
            val r = http("$BASE/$path",
                headers = mapOf("User-Agent" to "ink music/0.1 (+https://radio-app.example; contact@radio-app.example)"),
                connectTimeout = 8000, readTimeout = 15_000)
            // Callers cannot tell a failure from an empty answer, since read turns null into an
            // empty list.
            if (r.code == 200) r.text else null
        } catch (_: Throwable) { null }
    }

    /**
     * Whether a raw row can play: an http(s) stream that is not HLS, at least 64 kbps (0 means
     * unknown), with a name, not SomaFM, and not from North Korea.
     */
    internal fun fits(o: JSONObject): Boolean {
        // Chooses the stream URL the same way station does, so the URL checked here is the one
        // that plays.
        val stream = o.optString("url_resolved").ifEmpty { o.optString("url") }
        val name = o.optString("name").trim().lowercase()
        // optInt gives 0 for a missing bitrate, which counts as unknown and passes.
        val kbps = o.optInt("bitrate")
        // HLS is excluded both by the row's hls flag and by ".m3u8" anywhere in the URL; 48 kbps
        // fails, while 0 or 64 passes.
        return stream.startsWith("http") && o.optInt("hls") == 0 && !stream.lowercase().contains(".m3u8") &&
            (kbps == 0 || kbps >= 64) && name.isNotEmpty() && !name.contains("somafm") &&
            !stream.contains("somafm") && o.optString("countrycode") != "KP"
    }

    /** A raw station row, built into a [Station]. */
    internal fun station(o: JSONObject): Station {
        val country = o.optString("country").trim()
        val state = o.optString("state").trim()
        // The name has whitespace runs collapsed to one space; tags are split on commas, trimmed,
        // lowercased and emptied ones dropped, so "Jazz, ,Smooth" gives [jazz, smooth].
        return Station(
            id = o.optString("stationuuid"),
            name = o.optString("name").trim().replace(Regex("\\s+"), " "),
            // url_resolved is the already-unwrapped stream; fall back to the raw url.
            url = o.optString("url_resolved").ifEmpty { o.optString("url") },
            // The state if it has one, else the country.
            place = state.ifEmpty { country }.lowercase(),
            country = country,
            code = o.optString("countrycode"),
            tags = o.optString("tags").split(",").map { it.trim().lowercase() }.filter { it.isNotEmpty() },
            bitrate = o.optInt("bitrate"),
            codec = o.optString("codec").lowercase(),
        )
    }

    /** Pages of raw rows already fetched, by query. */
    private val pageRows = HashMap<String, List<JSONObject>>()

    /**
     * Null text, unparsable JSON or a non-array all give an empty list; array elements that are
     * not objects are skipped.
     */
    private fun read(text: String?): List<JSONObject> = text?.let { t ->
        try {
            val a = JSONArray(t)
            (0 until a.length()).mapNotNull { a.optJSONObject(it) }
        } catch (_: Throwable) { null }
    } ?: emptyList()

    /**
     * Stations for one [Ask]: up to [pages] pages of [size] rows each. A curated [Ask.tag] is
     * fetched at every spelling and merged; [leaveOut] drops stations whose names contain any of
     * its words (of four letters or more), and repeated names are kept once.
     */
    fun browse(ask: Ask, pages: Int = 1, size: Int = 40, leaveOut: Collection<String> = emptyList()): Browsed {
        // One run per spelling of a curated tag, each asked with tagExact; without a curated tag
        // there is a single run with no base parameters.
        val runs = (ask.tag?.let { t -> t.variants.map { listOf("tag" to it, "tagExact" to "true") } } ?: listOf(emptyList()))
            .map { base ->
                val all = mutableListOf<JSONObject>()
                // Stays true unless a page comes back short, so a run that fills all its pages
                // counts as cut off: pages 1, size 40 and 40 rows back leaves it true.
                var truncated = true
                var page = 0
                while (page < pages) {
                    // Each page starts again from its spelling's own parameters.
                    val p = mutableListOf(*base.toTypedArray())
                    ask.tagLike?.let { p += "tag" to it }
                    ask.name?.let { p += "name" to it }
                    ask.code?.let { p += "countrycode" to it }
                    ask.state?.let { p += "state" to it; p += "stateExact" to "true" }
                    // HLS is also refused by the index here; fits checks again on the rows.
                    p += "order" to ask.order.key; p += "reverse" to "true"; p += "hidebroken" to "true"; p += "hls" to "false"
                    // Page 2 at size 40 asks from offset 80.
                    p += "offset" to (page * size).toString(); p += "limit" to size.toString()
                    // This string is both the request path and the page-cache key, so an identical
                    // Ask reuses pages already fetched.
                    val k = "stations/search?" + p.joinToString("&") { (k, v) -> "$k=${urlEncode(v)}" }
                    // Only non-empty pages are cached, so an empty answer is asked again next
                    // time.
                    val got = guard.run { pageRows[k] } ?: read(get(k))
                        .also { if (it.isNotEmpty()) guard.run { pageRows[k] = it } }
                    // A short page means the index has no more rows, ending this run early.
                    all += got; if (got.size < size) { truncated = false; break }; page++
                }
                all to truncated
            }
        val key = ask.order.key
        // Merged spellings sort together. Rows ranked below the highest last row of any truncated
        // spelling are dropped, since that spelling may hold unseen rows above them.
        val rows = if (runs.size == 1) runs[0].first else {
            // floor is the highest last-row rank among cut-off runs; for example, if one spelling
            // stops at 120 clicks while another runs down to 30, only merged rows at 120 or above
            // are kept.
            val floor = runs.filter { it.second && it.first.isNotEmpty() }
                .maxOfOrNull { it.first.last().optInt(key) }
            // Rows tied on the key keep their run order, since the sort is stable.
            runs.flatMap { it.first }.sortedByDescending { it.optInt(key) }
                .filter { floor == null || it.optInt(key) >= floor }
        }
        // Names are deduplicated after fits, so the highest-ranked playable row of each name is
        // kept and an unplayable twin cannot block it.
        val seen = HashSet<String>()
        // leaveOut words shorter than four characters are ignored; the rest are matched as
        // substrings of the lowercased name.
        val stations = rows.filter(::fits).filter { o ->
            o.optString("name").trim().lowercase().let { n -> leaveOut.none { it.length >= 4 && n.contains(it) } }
        }.filter { seen.add(it.optString("name").trim().lowercase()) }.map(::station)
        // more is true if any spelling was cut off.
        return Browsed(stations, runs.any { it.second }) // a full last page means more may follow
    }

    /** "R&B" and "rnb" name one shelf: fold case, & as n, everything but letters and digits gone. */
    private fun same(t: String): String {
        // "R&B" gives "rnb" and "Hip-Hop" gives "hiphop", so both meet their curated spellings.
        return t.lowercase().replace("&", "n")
            .replace(Regex("""[^\p{L}\p{N}]+"""), "")
    }

    /** The curated tag for a word, or the word itself as a free tag. */
    fun tag(word: String): Tag {
        // tag("Hip-Hop") finds the curated hip hop shelf through its "hip-hop" variant; an unknown
        // word such as "Shoegaze" becomes Tag("Shoegaze", ["shoegaze"], 0), asked exactly.
        val k = same(word)
        return GENRES.find { g -> g.variants.any { same(it) == k } }
            ?: Tag(word, listOf(word.lowercase()), 0)
    }

    /** A search's answers: by name, by tag, and by place, each without repeats of the ones before. */
    data class Found(val byName: List<Station>, val tagged: List<Station>, val placed: List<Station>, val place: String?) {
        /**
         * Listed in search order: name hits first, then tag, then place.
         */
        val all: List<Station> get() = byName + tagged + placed
    }

    fun search(q: String, each: Int = 12, leaveOut: Collection<String> = emptyList()): Found {
        val t = q.trim()
        // A blank query asks nothing of the index.
        if (t.isEmpty()) return Found(emptyList(), emptyList(), emptyList(), null)
        // Each browse asks for one page of each rows.
        val byName = browse(Ask(name = t), size = each, leaveOut = leaveOut).stations
        // Later sections drop any station id already returned by an earlier one.
        val seen = byName.map { it.id }.toMutableSet()
        // The free tag is matched as a substring of the index's tags, unlike the exact curated
        // spellings.
        val tagged = browse(Ask(tagLike = t.lowercase()), size = each, leaveOut = leaveOut).stations.filter { seen.add(it.id) }
        // A country we know by name first; otherwise the query is tried as a state.
        val country = countryNamed(t)
        // A recognised country is browsed by its code; otherwise the whole query is tried as an
        // exact state name.
        val placed = if (country != null)
            browse(Ask(code = country.code), size = each, leaveOut = leaveOut).stations.filter { seen.add(it.id) }
        else
            browse(Ask(state = t), size = each, leaveOut = leaveOut).stations.filter { seen.add(it.id) }
        // The place label is the country's index name, else the query when the state browse left
        // anything after deduplication, else null.
        return Found(byName, tagged, placed, country?.name ?: if (placed.isEmpty()) null else t)
    }
}
