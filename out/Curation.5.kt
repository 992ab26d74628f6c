/*
 * Finds cover art and orders curated music picks for display. Cover lookups either scrape a
 * release page's meta tags or query the iTunes lookup service, and any failure comes back as null
 * through runCatching. kinds buckets releases by genre keywords from the KINDS table, fair
 * interleaves sources so that no single one dominates, and recordsOfTheDay rotates the lead disc
 * by calendar day. Apart from that table, these functions keep no state.
 */
package app.ink.music

import kotlinx.datetime.LocalDate
import org.json.JSONObject

object Curation {
    /**
     * Each entry pairs a kind name with words that are matched as substrings of lowercased genre
     * strings.
     */
    private val KINDS: List<Pair<String, List<String>>> = listOf(
        "indie and rock" to listOf("indie", "rock", "punk", "shoegaze", "post-", "slowcore", "emo", "grunge", "power pop", "dream pop", "jangle"),
        "folk and songwriters" to listOf("folk", "singer-songwriter", "singer/songwriter", "country", "americana", "bluegrass"),
        "pop" to listOf("pop"),
        "hip hop and r&b" to listOf("hip hop", "hip-hop", "rap", "r&b", "soul", "funk", "trap"),
        "electronic" to listOf("electronic", "house", "techno", "idm", "electro", "dance", "synth", "club", "uk garage", "breakbeat"),
        "ambient and out there" to listOf("ambient", "experimental", "drone", "minimal", "classical", "industrial", "noise", "musique"),
        "jazz" to listOf("jazz"),
        "metal and heavy" to listOf("metal", "hardcore", "doom", "sludge", "grind"),
    )

    /** Best available cover source for a release link: bandcamp meta art, apple lookup art. */
    fun coverAt(link: String): String? = runCatching {
        when {
            link.contains("bandcamp.com") -> {
                val html = get(link)
                Regex("""<meta property="og:image" content="([^"]+)"""")
                    .find(html)?.groupValues?.get(1)
                    ?.replace(Regex("""_\d+\.jpg$"""), "_16.jpg")
            }
            link.contains("music.apple.com") -> {
                // The query string is dropped first, and the last run of six or more digits is the
                // id, so .../album/name/123456789?i=5 gives 123456789.
                val id = Regex("""/(\d{6,})""").findAll(link.substringBefore("?")).lastOrNull()?.groupValues?.get(1)
                if (id == null) null else {
                    val r = org.json.JSONObject(get("https://itunes.apple.com/lookup?id=$id"))
                        .optJSONArray("results")?.optJSONObject(0)?.optString("artworkUrl100")
                    // Turns an ending such as /100x100bb.jpg into /1200x1200bb.jpg and keeps the
                    // original extension.
                    if (r.isNullOrEmpty()) null else Regex("""/\d+x\d+[a-z-]*\.(jpg|png)$""").replace(r, "/1200x1200bb.\$1")
                }
            }
            else -> null
        }
    }.getOrNull()

    /** A cover only when the og:image is declared square and at least 300px wide; otherwise null. */
    fun squareImageAt(link: String): String? = runCatching {
        if (!link.startsWith("http")) return null
        val html = get(link)
        val w = metaContent(html, "og:image:width")?.toIntOrNull()
        val h = metaContent(html, "og:image:height")?.toIntOrNull()
        if (w == null || h == null || w != h || w < 300) return null
        // Decodes HTML-escaped ampersands so that the URL can be fetched as it stands.
        metaContent(html, "og:image")?.replace("&#038;", "&")?.replace("&amp;", "&")
    }.getOrNull()

    /**
     * A release can fall into several kinds, and kinds with fewer than three releases are dropped.
     */
    fun kinds(releases: List<Release>): List<Pair<String, List<Release>>> =
        KINDS.map { (name, words) -> name to releases.filter { it.genres.any { g -> words.any { w -> g.lowercase().contains(w) } } } }
            .filter { it.second.size >= 3 }
            .sortedByDescending { it.second.size }

    /** Balances ink's picks against the other sources, taken in turns — ours roughly every third slot. */
    fun <T> fair(items: List<T>, from: (T) -> String): List<T> {
        val (ours, theirs) = items.partition { from(it) == "ink curated" }
        val queues = ArrayDeque(theirs.groupBy { from(it) }.values.map { ArrayDeque(it) })
        // Takes sources round-robin, so A=[a1,a2] and B=[b1] give a1, b1, a2.
        val rest = buildList { while (queues.any { it.isNotEmpty() }) queues.forEach { q -> q.removeFirstOrNull()?.let(::add) } }
        if (ours.isEmpty()) return rest
        val o = ArrayDeque(ours); val r = ArrayDeque(rest)
        return buildList {
            while (o.isNotEmpty() || r.isNotEmpty()) {
                // Places ours at positions 2, 5, 8 and so on, so r1..r4 with o1,o2 gives
                // r1,r2,o1,r3,r4,o2, and any leftover picks of ours come last.
                if (size % 3 == 2 && o.isNotEmpty()) add(o.removeFirst())
                else if (r.isNotEmpty()) add(r.removeFirst())
                else add(o.removeFirst())
            }
        }
    }

    /** Today's record of the day (convenience: just the lead). */
    fun recordOfTheDay(picks: List<Pick>, day: kotlinx.datetime.LocalDate = today()): Pick? =
        recordsOfTheDay(picks, day).firstOrNull()

    /** Record-flagged picks of the last two weeks (or all of them if none), one per disc,
     * with the leading discs rotated by the day. */
    fun recordsOfTheDay(picks: List<Pick>, day: kotlinx.datetime.LocalDate = today()): List<Pick> {
        val since = nowMs() - 14 * 86_400_000L
        val recent = picks.filter { it.record && it.at >= since }
        val pool = recent.ifEmpty { picks.filter { it.record } }
        if (pool.isEmpty()) return emptyList()
        // Groups picks per disc with the most-named first, and breaks ties by the newest pick.
        val groups = pool.groupBy(::key).values.sortedWith(compareByDescending<List<Pick>> { it.size }.thenByDescending { g -> g.maxOf { it.at } })
        val shared = groups.filter { it.size > 1 }
        // The rotation window has at least seven groups, or every shared group if there are more.
        val sharedPool = groups.take(maxOf(7, shared.size))
        // The pool is non-empty here, so the window is never empty, and with eight groups the
        // window holds seven and epoch day 20000 gives offset 1.
        val offset = (day.toEpochDays() % sharedPool.size).toInt()
        val rotated = sharedPool.drop(offset) + sharedPool.take(offset) + groups.drop(sharedPool.size)
        // Prefers a pick that has a non-blank said.
        return rotated.map { g -> g.firstOrNull { it.said.isNotBlank() } ?: g.first() }
    }

    /** True when older than 12h or from a previous day. */
    fun stale(at: Long): Boolean = nowMs() - at > 12 * 3_600_000L || localDay(at) != today()

    /** Distinct sources that named the same disc as p. */
    fun namedBy(p: Pick, picks: List<Pick>): List<String> =
        picks.filter { key(it) == key(p) }.map { it.from }.distinct()
}
