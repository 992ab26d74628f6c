/*
 * Collects music picks from two feeds, matches them against the artists a listener plays, and
 * parses the releases out of a weekly thread. headphone and inverted split each feed title on " –
 * " into a Pick. yours sends picks through an artist index built from play counts, then
 * de-duplicates them, sorts them newest first and spreads repeated artists out with apart.
 * outThisFriday fetches an RSS search, takes the first matching entry and pulls the releases out
 * with regexes, returning null on any failure.
 */
package app.ink.music

object Curation {

    private fun headphone(): List<Pick> = items("https://headphonecommute.com/feed/").mapNotNull { i ->
        val albumPost = i.tags.any { it in setOf("Albums", "EPs", "Reviews") }
        val premiere = i.tags.contains("Track Premiere")
        if (!albumPost && !premiere) return@mapNotNull null
        val p = i.title.split(" – ")
        // A title with no " – " or with more than one gives a split size other than 2, and the
        // item is dropped.
        if (p.size != 2) return@mapNotNull null
        Pick(albumPost, p[1].trim(), p[0].trim(), "headphone commute", i.text, i.link, i.at, null)
    }

    private fun inverted(): List<Pick> = items("https://inverted-audio.com/feed/")
        .filter { it.title.startsWith("Premiere:") }
        .mapNotNull { i ->
            val p = i.title.removePrefix("Premiere:").split(" – ")
            // The same two-part rule applies after the "Premiere:" prefix is removed.
            if (p.size != 2) return@mapNotNull null
            Pick(false, p[1].trim(), p[0].trim(), "inverted audio", i.text, i.link, i.at, null)
        }

    /** Names match loosely - case, "The ", and punctuation are noise around the same name. */
    private fun bare(s: String) = s.lowercase().removePrefix("the ").filter { it.isLetterOrDigit() }

    /** The honest intersection: picks whose artist is one you play, newest coverage first. */
    fun yours(picks: List<Pick>, known: Map<String, Int>): List<Yours> {
        val index = HashMap<String, Pair<String, Int>>() // bare name -> (name you use, plays)
        for ((name, plays) in known) {
            val b = bare(name)
            // Names that bare to the same key keep the one with the most plays; "The XX" and "the
            // xx" both become "xx". Keys under 2 characters are skipped, and the -1 default lets
            // any first entry in.
            if (b.length >= 2 && (index[b]?.second ?: -1) < plays) index[b] = name to plays
        }
        // Collab names ("X & Y", "X with Y", "X / Y") ride along - each artist separately.
        val split = Regex("\\s*(?:,|&|/|\\+|\\bx\\b|\\band\\b|\\bwith\\b|\\bfeat\\.?|\\bft\\.?|\\bvs\\.?)\\s*", RegexOption.IGNORE_CASE)
        return picks.mapNotNull { p ->
            val hit = (listOf(p.artist) + p.artist.split(split))
                .map { it.trim() }
                .filter { it.isNotEmpty() }
                .mapNotNull { index[bare(it)] }
                .maxByOrNull { it.second }
            hit?.let { (name, plays) -> Yours(p, name, plays) }
        }.distinctBy { key(it.pick) }
            .sortedByDescending { it.pick.at }
            .let { apart(it) { y -> y.match } }
    }

    /** Keeps the same artist from landing twice in a row when others can fill the gap - an
     *  interleave, order otherwise preserved. */
    fun <T> apart(list: List<T>, who: (T) -> String): List<T> {
        val pool = list.toMutableList()
        val out = ArrayList<T>(list.size)
        while (pool.isNotEmpty()) {
            val avoid = out.lastOrNull()?.let(who)
            // For artists A, A, B the output is A, B, A. When only the artist just placed remains,
            // index 0 is taken anyway.
            val i = pool.indexOfFirst { who(it) != avoid }.takeIf { it >= 0 } ?: 0
            out.add(pool.removeAt(i))
        }
        return out
    }

    /** That Friday's releases from the newest r/indieheads New Music Friday thread, or null when none is found. */
    fun outThisFriday(): Week? = runCatching {
        val rss = get("https://www.reddit.com/r/indieheads/search.rss?q=title%3A%22new+music+friday%22&restrict_sr=1&sort=new")
        val entry = Regex("<entry>(.*?)</entry>", RegexOption.DOT_MATCHES_ALL)
            .findAll(rss).map { it.groupValues[1] }
            .firstOrNull { Regex("<title>New Music Friday", RegexOption.IGNORE_CASE).containsMatchIn(it) }
            ?: return null
        val label = plain(Regex("<title>(.*?)</title>").find(entry)?.groupValues?.get(1) ?: "")
        val url = Regex("<link href=\"([^\"]+)\"").find(entry)?.groupValues?.get(1) ?: ""
        val body = Regex("<content[^>]*>(.*?)</content>", RegexOption.DOT_MATCHES_ALL)
            .find(entry)?.groupValues?.get(1)
            .orEmpty()
            .replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&#39;", "'").replace("&amp;", "&")
        val re = Regex(
            """<p>\s*([^<]*?)\s*<strong>(.+?)\s+[-–]\s+(?:<a href="([^"]*)">)?(.+?)(?:</a>)?\s*</strong>\s*</p>\s*<p>\s*Label:\s*(.*?)</p>\s*<p>\s*Genres?:\s*(.*?)</p>""",
            RegexOption.DOT_MATCHES_ALL,
        )
        val items = re.findAll(body).map {
            // When the text before <strong> contains "*", the link group is replaced by an empty
            // string.
            Release(plain(it.groupValues[2]), plain(it.groupValues[4]), plain(it.groupValues[5]), plain(it.groupValues[1]), if (it.groupValues[1].contains("*")) "" else it.groupValues[3].trim(), plain(it.groupValues[6]))
        }
            .filter { it.artist.isNotEmpty() && it.title.isNotEmpty() }
            .distinctBy { bare(it.artist) + "/" + bare(it.title) }
            .toList()
        if (items.isEmpty()) return null
        // A title such as "New Music Friday: X, Y (Z)" gives the label "x".
        Week(label.substringAfter(":").substringBefore(",").substringBefore("(").trim().lowercase(), url, items)
    }.getOrNull()
}
