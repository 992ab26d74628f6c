/*
 * Turns chart shelf titles into typed Chart values, caches them per country code for an hour, and
 * compares successive readings of one chart. of() calls a caller-supplied reader, passes each (id,
 * title) pair through parse, and stores only non-empty results in kept, always going through
 * guard. A chart followed over time is folded through look, which holds a reading until DAY has
 * passed, and moves then ranks each current row against Looks.before. tidy and placeName only
 * shape text for display.
 */
package app.ink.music

/**
 * Readers of music charts: parses chart playlist titles into [Chart]s,
 * keeps them per country code for an hour, and tells which way each row
 * moved between two readings.
 */
object Charts {

    /**
     * Declaration order matters: of() sorts charts by ordinal, so TOP charts come first and GENRE
     * charts last.
     */
    enum class Kind(val word: String) {
        TOP("top"), TODAY("today"), TRENDING("trending"), LIVE("live"), GENRE("genre")
    }

    /** One chart, named by the count it shows. [place] is left bare
     *  ("united states", "the world") so callers join it however their
     *  grammar wants. */
    data class Chart(
        val id: String, val kind: Kind, val size: Int, val genre: String, val place: String
    ) {
        /** The chart as a playlist link, without the "VL" browse prefix. */
        val url get() = "https://music.youtube.com/playlist?list=${id.removePrefix("VL")}"

        /** "50", or nothing for a chart that is only ever a name. */
        val number get() = if (size > 0) size.toString() else ""

        /** The chart by what it is, not what it is called ([place] stays a
         *  caller's to add). */
        val name get() = when (kind) {
            // For a size of 50 this reads "the top 50".
            Kind.TOP -> "the top $size"
            Kind.TODAY -> "today's top"
            Kind.TRENDING -> "trending"
            Kind.LIVE -> "live performances"
            // The genre text was already lower-cased by parse.
            Kind.GENRE -> genre
        }
    }

    /** A code's name, or the code itself in lower case - never nothing. */
    fun placeName(code: String): String =
        PLACES.firstOrNull { it.first == code }?.second ?: code.lowercase()

    /** A shelf title read, or null when this chart was not one we know. */
    fun parse(id: String, title: String): Chart? {
        // The patterns are tried in this order and the first match wins. For example, "Top 100
        // Songs - United States" fails LIVE and GENRE and matches TOP, giving size 100 and place
        // "United States". The optional "-? ?" in each pattern absorbs the dash separator, and
        // place keeps the casing of the title.
        val t = title.trim()
        LIVE.find(t)?.let { return Chart(id, Kind.LIVE, it.groupValues[1].toInt(), "", it.groupValues[2].trim()) }
        GENRE.find(t)?.let { return Chart(id, Kind.GENRE, it.groupValues[1].toInt(), it.groupValues[2].trim().lowercase(), it.groupValues[3].trim()) }
        TOP.find(t)?.let { return Chart(id, Kind.TOP, it.groupValues[1].toInt(), "", it.groupValues[2].trim()) }
        // Daily titles carry no count, so size is 0 and number comes out empty.
        TODAY.find(t)?.let { return Chart(id, Kind.TODAY, 0, "", it.groupValues[1].trim()) }
        TRENDING.find(t)?.let { return Chart(id, Kind.TRENDING, it.groupValues[1].toInt(), "", it.groupValues[2].trim()) }
        return null
    }

    /** How long a reading must be old before it becomes the baseline in [look]. */
    const val DAY = 72_000_000L

    /** Charts per country code, with the time they were read. */
    private val kept = HashMap<String, Pair<Long, List<Chart>>>()

    /**
     * The charts for [code], read through [read] as (id, title) pairs.
     * A reading is kept for an hour; a failed or empty reading keeps
     * nothing, so the next call reads again.
     */
    fun of(code: String, read: (String) -> List<Pair<String, String>>): List<Chart> {
        (guard.run { kept[code] })?.takeIf { nowMs() - it.first < 3_600_000L }?.let { return it.second }
        // A reader that throws is treated like an empty reading. Titles that parse rejects are
        // dropped, and a playlist id seen twice keeps only its first chart.
        val ids = runCatching { read(code) }
            .getOrDefault(emptyList())
            .mapNotNull { (id, title) -> parse(id, title) }
            .distinctBy { it.id }
            .sortedBy { it.kind.ordinal }
        // Only a non-empty result is stamped, so a failed reading is retried on the next call
        // rather than cached for an hour.
        if (ids.isNotEmpty()) guard.run { kept[code] = nowMs() to ids }
        return ids
    }

    /**
     * What moved between two readings of a chart, one entry per row: `+2`
     * / `-1` / `new` / `` held still, and `` before there was anything to
     * see it against. Matched by video id.
     */
    fun moves(before: List<String>?, now: List<String>): List<String> {
        if (before.isNullOrEmpty()) return now.map { "" }
        // If an id appears more than once in before, associate keeps its last index.
        val was = before.withIndex().associate { (i, id) -> id to i }
        // For example, before [a,b,c] and now [c,a,d] give "+2", "-1" and "new". A plus means the
        // row climbed toward the top.
        return now.mapIndexed { i, id ->
            when (val w = was[id]) {
                null -> "new"
                i -> ""
                else -> if (w > i) "+${w - i}" else "-${i - w}"
            }
        }
    }

    /**
     * A chart row's video title tidied to the song: drops bracketed tags
     * such as "(Official Music Video)" or "[Lyrics]" and a leading
     * "Artist - " prefix. Falls back to the original title if nothing is left.
     */
    fun tidy(title: String, artist: String): String {
        // Only brackets holding one of these tag words are removed, so "Song (feat. X)" keeps its
        // bracket.
        var t = title.replace(Regex("""\s*[(\[][^)\]]*\b(official|video|audio|lyrics?|visuali[sz]er|m/?v|4k|hd|live performance)\b[^)\]]*[)\]]""", RegexOption.IGNORE_CASE), "")
        // Only the first named artist is matched: "A & B, C" gives "A".
        val who = artist.substringBefore(",").substringBefore(" & ").trim()
        // The name is escaped so that regex characters in it match literally. For example, "A -
        // Song" with artist "A" becomes "Song".
        if (who.isNotEmpty()) t = t.replace(Regex("""^\s*${Regex.escape(who)}\s*[-–—:|]\s*""", RegexOption.IGNORE_CASE), "")
        // Collapses runs of spaces and strips a trailing dash or bar left behind after a tag was
        // removed.
        return t.replace(Regex("""\s{2,}"""), " ").trim().trimEnd('-', '–', '|').trim()
            .ifEmpty { title }
    }

    /** Readings of a chart: [ids] as read at [at], and [before], the
     *  reading that was current when [at] was stamped (null until there
     *  is one). */
    data class Looks(val before: List<String>?, val at: Long, val ids: List<String>)

    /** One reading folded into the state: an empty reading changes nothing,
     *  and a new one only replaces the kept reading (moving it to
     *  [Looks.before]) once [DAY] has passed since it was taken. */
    fun look(l: Looks?, now: List<String>, at: Long = nowMs()): Looks =
        if (now.isEmpty()) l ?: Looks(null, at, now)
        else if (l == null) Looks(null, at, now)
        else if (at - l.at >= DAY) Looks(l.ids, at, now)
        else l.copy(ids = l.ids)

    /**
     * GENRE's lazy middle group takes the shortest genre before " Music Videos ", and the last
     * group takes the place.
     */
    private val GENRE = Regex("""^Top (\d+) (.+?) Music Videos (.+)$""", RegexOption.IGNORE_CASE)
    private val TOP = Regex("""^Top (\d+) (?:Music Videos|Songs) -? ?(.+)$""", RegexOption.IGNORE_CASE)
    private val TODAY = Regex("""^Daily Top (?:Music Videos|Songs) -? ?(.+)$""", RegexOption.IGNORE_CASE)
    private val TRENDING = Regex("""^Trending (\d+) -? ?(.+)$""", RegexOption.IGNORE_CASE)
    private val LIVE = Regex("""^Top (\d+) Live Performances -? ?(.+)$""", RegexOption.IGNORE_CASE)
    /**
     * kept is read and written only inside guard.run.
     */
    private val guard = Guard()

    /** The countries a chart is kept for: code to lower-case name. */
    val PLACES: List<Pair<String, String>> = listOf(
        "ZZ" to "the world",
        "US" to "united states", "GB" to "united kingdom", "CA" to "canada",
        "AU" to "australia", "IE" to "ireland", "NZ" to "new zealand",
        "DE" to "germany", "FR" to "france", "ES" to "spain", "IT" to "italy",
        "NL" to "netherlands", "SE" to "sweden", "NO" to "norway", "PT" to "portugal",
        "BR" to "brazil", "MX" to "mexico", "AR" to "argentina", "CO" to "colombia", "CL" to "chile",
        "JP" to "japan", "KR" to "south korea", "IN" to "india", "ID" to "indonesia", "PH" to "philippines",
        "ZA" to "south africa", "NG" to "nigeria", "KE" to "kenya", "EG" to "egypt",
        "TR" to "turkey", "PL" to "poland",
    )
}
