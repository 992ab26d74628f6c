/*
 * Collects album and track recommendations from several music publications into Pick values,
 * reading feed entries through items and, where needed, full pages through get. Each source parses
 * titles or markup with regexes and drops entries that don't fit its pattern. Picks from one
 * source that share a date are spread out by whole minutes, so their published order survives
 * sorting. electronic is the public entry: it runs each source, ignores any that throws, drops
 * picks missing a title or artist, and sorts newest first.
 */
package app.ink.music

object Curation {

    // "New Music Friday" episodes: the featured albums are listed as
    // `Album No. N - Artist, 'Album'`, the lightning round as
    // `- Artist, 'Album'` after the "Lightning Round" heading.
    internal fun npr(): List<Pick> {
        // The lazy match stops only at a quote followed by a parenthesis, a dash and a space, a
        // bullet, "Sample", "Credits" or the end. An apostrophe inside a name therefore doesn't
        // end it: in "'Don't Look' - …" the match runs on to "Look".
        val title = "'(.+?)'(?=\\s*(?:\\(|-\\s|•|Sample|Credits|$))"
        // Only the four newest matching episodes are read. The first featured album gets ep.at
        // plus 10 minutes and the fourth gets plus 7, so every featured album sorts above that
        // episode's lightning round.
        return items("https://feeds.npr.org/510019/podcast.xml")
            .filter { it.title.startsWith("New Music Friday") }.take(4)
            .flatMap { ep ->
                val four = plain(ep.raw.replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&")).replace('\u00A0', ' ').replace(Regex("\\s+"), " ")
                    .let { body -> Regex("Album No\\.?\\s*\\d+\\s*-\\s*(.+?),\\s*$title").findAll(body)
                        .map { it.groupValues[1].trim() to it.groupValues[2] }.toList() }
                // The empty default matters: an episode without a "Lightning Round" heading yields
                // no text here, and so no round picks, rather than scanning the whole body.
                val round = plain(ep.raw.replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&")).replace('\u00A0', ' ').replace(Regex("\\s+"), " ")
                    .substringAfter("Lightning Round", "")
                    .let { body -> Regex("(?:-|•)\\s*(.+?),\\s*$title").findAll(body)
                        .map { it.groupValues[1].trim() to it.groupValues[2] }.toList() }
                // Earlier featured albums get a later timestamp, one minute
                // apart, so the episode's order survives sorting by date.
                four.mapIndexed { i, (artist, album) -> Pick(true, album, artist.trim(), "npr music", "", ep.link, ep.at + (10 - i) * 60_000L) } +
                    round.map { (artist, album) -> Pick(true, album, artist.trim(), "npr music", "", ep.link, ep.at) }
            }
    }

    // Stereofox song posts are titled "Artist – Song"; featured-artist
    // credits are dropped from the song title.
    internal fun stereofox(): List<Pick> =
        items("https://www.stereofox.com/feed/").filter { "Songs" in it.tags }.mapNotNull { v ->
            val sep = " \u2013 "
            // A title with no separator, or with more than one, gives a parts count other than two
            // and the post is dropped.
            val parts = v.title.split(sep)
            // For example, "Song (feat. X)" becomes "Song"; "ft" without a dot is removed the same
            // way.
            if (parts.size == 2) Pick(false, parts[1].replace(Regex("\\s*\\((ft|feat)\\.?[^)]*\\)", RegexOption.IGNORE_CASE), "").trim(), parts[0].trim(), "stereofox", v.text, v.link, v.at) else null
        }

    // The Fader's "songs you need" posts list each track in an h5 headline.
    internal fun fader(): List<Pick> {
        // Only the two newest matching posts are read, and each one's full article page is
        // fetched. A headline that fails the dash pattern is dropped before indexing, so the first
        // valid headline always gets the 10-minute offset.
        return items("https://www.thefader.com/feed/")
            .filter { it.title.contains("songs you need", true) }.take(2)
            .flatMap { ep ->
                Regex("<h5 class=\"headline\"[^>]*>(.*?)</h5>", RegexOption.DOT_MATCHES_ALL)
                    .findAll(get(ep.link))
                    // Headlines read "Artist - Track"; anything else is not a pick.
                    .mapNotNull { m -> Regex("^(.+?)\\s+[-\u2013]\\s+(.+)$").find(plain(m.groupValues[1]).trim()) }
                    .mapIndexed { i, m -> Pick(true, m.groupValues[2].trim(), m.groupValues[1].trim(), "the fader", "", ep.link, ep.at + (10 - i) * 60_000L) }
                    .toList()
            }
    }

    // Dusted titles read "Artist — Album", optionally followed by "(…)".
    internal fun dusted(): List<Pick> =
        items("https://dustedmagazine.tumblr.com/rss").mapNotNull { c ->
            Regex("^(.+?)\\s+[\u2014\u2013]\\s+(.+?)(?:\\s+\\(([^()]*)\\))?$").find(plain(c.title))
                ?.let { m -> Pick(true, m.groupValues[2], m.groupValues[1], "dusted", c.text, c.link, c.at) }
        }

    // Bandcamp Daily's best-of columns plus other feeds; a source that
    // fails is skipped. The columns name records as "Artist <br> <a>Album</a>"
    // and single picks as <a>"Track"</a>.
    fun electronic(): List<Pick> = listOf(
        { bandcampColumn("best-electronic") },
        { bandcampColumn("best-ambient") },
        ::igloo,
        ::closerListen,
        ::npr,
        ::stereofox
    ).flatMap { src -> runCatching(src).getOrDefault(emptyList()) }
        .filter { it.title.isNotBlank() && it.artist.isNotBlank() }
        .sortedByDescending { it.at }

    private fun bandcampColumn(slug: String): List<Pick> {
        // The column is the first link on the slug's listing page whose path starts with that
        // slug. If there is none, the source yields nothing.
        val url = Regex("href=\"(/$slug/[^\"]+)\"").find(get("https://daily.bandcamp.com/$slug"))?.groupValues?.get(1)?.let { "https://daily.bandcamp.com$it" } ?: return emptyList()
        val page = get(url)
        // Without a publish date, the column counts as two weeks old.
        val now = Regex("\"datePublished\"\\s*:\\s*\"([^\"]+)\"").find(page)?.groupValues?.get(1)?.let(::iso8601) ?: (nowMs() - 14 * 86_400_000L)
        // Records are a heading that holds the artist, a line break, then a link whose text is the
        // album. Each becomes an (album, artist) pair.
        val records = Regex("<h3>\\s*([^<]+?)<br\\s*/?>\\s*<a href=\"([^\"]+)\"[^>]*>(.*?)</a>\\s*</h3>", RegexOption.DOT_MATCHES_ALL)
            .findAll(page).map { it.groupValues[3] to it.groupValues[1] }
        // Single picks carry the artist, then a link whose text begins with a straight or curly
        // quote. Only the quoted track name is kept.
        val singles = Regex("<h3>\\s*([^<]+?)\\s*<a href=\"([^\"]+)\"[^>]*>\\s*[“\"]([^”“\"<]+)[”“\"]")
            .findAll(page).map { it.groupValues[2] to it.groupValues[1] }
        // Picks are ordered alphabetically by artist, and each one falls a minute earlier than the
        // last, starting from the publish date. One named record is always left out.
        return (records + singles).sortedBy { it.second }
            .mapIndexed { i, (title, artist) -> Pick(true, title, artist, "bandcamp daily", "", url, now - i * 60_000L) }
            .filter { !(it.title.equals("Force Mental Report", true) && it.artist.equals("Throbbing Gristle", true)) }.toList()
    }

    // A Closer Listen titles read "Artist ~ Album"; Pick takes the title
    // first, so the album goes first.
    internal fun closerListen(): List<Pick> =
        items("https://acloserlisten.com/feed/").mapNotNull { i1 ->
            val parts=i1.title.split(" ~ "); if (parts.size==2) { val artist = parts[0]; Pick(true, parts[1].trim(), artist.trim(), "a closer listen", i1.text, i1.link, i1.at) } else null
        }

    // Igloo reviews read "Artist :: Album (…)"; "[2View]" double reviews
    // are skipped and a trailing parenthetical is dropped from the album.
    internal fun igloo(): List<Pick> =
        items("https://igloomag.com/feed").filter { "Reviews" in it.tags && "[2View]" !in it.title }.mapNotNull { i1 ->
            val parts=i1.title.split(" :: "); if (parts.size==2) { val disc = parts[1]; Pick(true, disc.replace(Regex("\\s*\\([^()]*\\)\\s*$"), "").trim(), parts[0].trim(), "igloo", i1.text, i1.link, i1.at) } else null
        }
}
