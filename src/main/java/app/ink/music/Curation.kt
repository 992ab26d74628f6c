/*
 * Collects album and song picks from music RSS feeds and orders them by date. Each reader fetches
 * a feed through items, which cuts the response into item blocks and builds an Item from each one.
 * Title or body regexes then pull out an artist and a title, and each match becomes a Pick whose
 * first flag is true for albums and false for songs. picks runs every reader in isolation, drops
 * entries with a blank artist or title, and sorts newest first. The object holds only constant
 * patterns and tables, so calls share no mutable state.
 */
package app.ink.music

import java.io.IOException
import kotlinx.datetime.LocalDate
import org.json.JSONArray
import org.json.JSONObject

object Curation {

    /** Genre groups, each with the tag words that place a pick in it. */
    private val KINDS = listOf(
        "indie and rock" to listOf("indie", "rock", "punk", "shoegaze", "post-", "slowcore", "emo", "grunge", "power pop", "dream pop", "jangle"),
        "folk and songwriters" to listOf("folk", "singer-songwriter", "singer/songwriter", "country", "americana", "bluegrass"),
        "pop" to listOf("pop"),
        "hip hop and r&b" to listOf("hip hop", "hip-hop", "rap", "r&b", "soul", "funk", "trap"),
        "electronic" to listOf("electronic", "house", "techno", "idm", "electro", "dance", "synth", "club", "uk garage", "breakbeat"),
        "ambient and out there" to listOf("ambient", "experimental", "drone", "minimal", "classical", "industrial", "noise", "musique"),
        "jazz" to listOf("jazz"),
        "metal and heavy" to listOf("metal", "hardcore", "doom", "sludge", "grind"),
    )

    private val HEADLINE_QUOTES = "\"“”‘’'"

    /** A news headline: the artist, one of a set of verbs, then a song title between quotes. */
    private val HEADLINE =
        Regex("^(.{1,60}?)\\s+(?:signs?|shares?|releases?|drops?|unveils?|returns?|announces?|is|are|teams?|reunites?|debuts?|offers?|previews?|delivers?|channels?|gets?|goes|go|celebrates?|makes?|marks?)\\b.*?[“\"‘]([^”\"’]{1,80})[”\"’]")

    /**
     * HTML named entities, keyed without the ampersand and semicolon, mapped to the characters
     * they stand for.
     */
    private val NAMED = mapOf(
        "mdash" to "—", "ndash" to "–", "rsquo" to "’", "lsquo" to "‘", "rdquo" to "”",
        "ldquo" to "“", "hellip" to "…", "eacute" to "é", "egrave" to "è", "aacute" to "á",
        "iacute" to "í", "oacute" to "ó", "uacute" to "ú", "ntilde" to "ñ", "ouml" to "ö",
        "uuml" to "ü", "auml" to "ä", "ccedil" to "ç", "apos" to "'", "amp" to "&",
    )

    const val INK = "ink curated"

    /** The `<item>` blocks of a feed; a feed that fails to load or parse yields none. */
    private fun items(url: String): List<Item> =
        runCatching {
            // The lazy match stops at the first closing tag, so neighbouring items never merge.
            // Any exception from fetching or matching turns the whole feed into an empty list.
            Regex("<item>(.*?)</item>", RegexOption.DOT_MATCHES_ALL).findAll(get(url))
                .map { item(it) }
                .toList()
        }.getOrDefault(emptyList())

    // --- the feeds ---

    /** Every feed, read defensively — one that is down or changes shape simply contributes nothing. */
    fun picks(): List<Pick> {
        // Each reader is a lambda so that it runs inside its own runCatching below. A throw from
        // one feed then removes only that feed's picks.
        val readers: List<() -> List<Pick>> = listOf(
            { bestFit() },                   // album reviews + headline songs
            { wire() },                      // The Wire: titles ending in " reviewed"
            { deadOceans() },                // the label's own album releases + news
            { diy() },                       // DIY's headline songs
            { pitchforkRecords() },
            { pitchforkSongs() },
            { stereogum() },
            { bandcamp() },
            { nme() },
            { quietus() },
            { aquarium() },
            { gorilla() },
            { npr() },
            { dusted() },
            { stereofox() },
            { fader() },
        )
        // sortedByDescending is stable, so picks with equal times keep the order of the readers
        // listed above.
        return readers.flatMap { read -> runCatching(read).getOrDefault(emptyList()) }
            .filter { it.title.isNotBlank() && it.artist.isNotBlank() }
            // Newest first.
            .sortedByDescending { it.at }
    }

    /** Song picks from news headlines of the given feed, credited to `from`. */
    private fun headlineSongs(url: String, from: String): List<Pick> =
        items(url).mapNotNull { item ->
            val m = HEADLINE.find(item.title) ?: return@mapNotNull null
            // The artist group is lazy, so it ends at the first verb: "Foo and the Bar returns
            // with “Baz”" gives artist "Foo and the Bar" and title "Baz". A trailing comma, as in
            // "Foo, shares", is trimmed off.
            val artist = m.groupValues[1].trim().trimEnd(',')
            // Skip matches whose artist runs past six words.
            if (artist.split(' ').size > 6) return@mapNotNull null
            Pick(false, m.groupValues[2].trim(), artist, from, item.text, item.link, item.at, item.thumb)
        }

    /** Album reviews (items tagged "Albums", titled “Artist’s Album is …”) plus headline songs. */
    internal fun bestFit(): List<Pick> {
        val all = items("https://www.thelineofbestfit.com/feed")
        // Tags match case-insensitively, so "albums" and "ALBUMS" both count.
        val records = all.filter { item -> item.tags.any { it.equals("Albums", ignoreCase = true) } }
            .mapNotNull { item ->
                val m = Regex("^(.{1,50}?)[’']s?\\s+(.{1,80}?)\\s+(?:is|are|was|finds?|sees?|offers?|marks?|proves?|shows?|feels?)\\b")
                    .find(item.title) ?: return@mapNotNull null
                // "Band’s Record is a triumph" gives artist "Band" and album "Record". The
                // optional s also lets "Bands’ Record is…" match with artist "Bands".
                Pick(true, m.groupValues[2].trim(), m.groupValues[1].trim(), "the line of best fit", item.text, item.link, item.at, item.thumb)
            }
        // The same feed is fetched a second time for the song pass, and album picks come before
        // song picks.
        return records + headlineSongs("https://www.thelineofbestfit.com/feed", "the line of best fit")
    }

    /** Reviews: the artist in bold and the album in italics in the item body; a quoted title lead-in is the text. */
    internal fun wire(): List<Pick> =
        items("https://www.thewire.co.uk/rss").filter { it.title.endsWith(" reviewed") }
            .mapNotNull { item ->
                val m = Regex("<strong>\\s*(.+?)\\s*<br>\\s*</strong>\\s*<em>\\s*(.+?)\\s*<br>\\s*</em>", RegexOption.DOT_MATCHES_ALL)
                    .find(item.raw.replace("&lt;", "<").replace("&gt;", ">")) ?: return@mapNotNull null
                // A title such as "“Quote”: Artist reviewed" yields the quote as the text. Without
                // a leading quote, the text is empty.
                val said = Regex("^[“\"](.+)[”\"]:").find(item.title)?.groupValues?.get(1) ?: ""
                // Group 1 is the bold artist and group 2 the italic album, so they are passed in
                // swapped order.
                Pick(true, plain(m.groupValues[2]), plain(m.groupValues[1]), "the wire", said, item.link, item.at, item.thumb)
            }

    /** Album release announcements, then songs named in news headlines. */
    internal fun deadOceans(): List<Pick> {
        val all = items("https://deadoceans.com/feed/")
        // Matching ignores case, and the "a" and "new" words are optional. For example, "Foo
        // releases new album ‘Bar’" gives album "Bar" by "Foo". The closing quote must be followed
        // by whitespace or the end of the title.
        val records = all.mapNotNull { item ->
            val m = Regex("^(.{1,50}?)\\s+releases?\\s+(?:a\\s+)?(?:new\\s+)?album\\s+[‘'“\"](.{1,80}?)[’'”\"](?:\\s|\$)", RegexOption.IGNORE_CASE)
                .find(item.title) ?: return@mapNotNull null
            Pick(true, m.groupValues[2].trim(), m.groupValues[1].trim(), "dead oceans", "", item.link, item.at, item.thumb)
        }
        // Unlike HEADLINE, this pattern ignores case, adds "premieres", and accepts only double
        // quotes.
        val headline = Regex("^(.{1,60}?)\\s+(?:releases?|shares?|signs?|announces?|premieres?)\\b.*?[“\"]([^”\"]{1,80})[”\"]", RegexOption.IGNORE_CASE)
        val songs = all.mapNotNull { item ->
            val m = headline.find(item.title) ?: return@mapNotNull null
            val artist = m.groupValues[1].trim().trimEnd(',')
            if (artist.split(' ').size > 6) return@mapNotNull null
            Pick(false, m.groupValues[2].trim(), artist, "dead oceans", "", item.link, item.at, item.thumb)
        }
        // A release title with double quotes matches both patterns, so it appears once as an album
        // and once as a song.
        return records + songs
    }

    /**
     * DIY gives only songs from its headlines, with no album pass.
     */
    internal fun diy(): List<Pick> = headlineSongs("https://diymag.com/feed", "diy")

    /*
     * Turns the feeds of several music publications into Pick values, with one public function per
     * feed. Each function reads the items of one feed URL with items, then takes title and artist from
     * the item's title, raw text, cover file name or link slug, usually with a regex or a split. Items
     * that don't fit the expected shape are dropped through mapNotNull or filter. The first Pick
     * argument is true for records and false for songs. QUOTES and slugArtist are helpers used only by
     * the Pitchfork functions.
     */
    /** Characters trimmed off the ends of song titles. */
    private val QUOTES = "“”‘’\"*# "

    /** Derives an artist from the link's slug by stripping the slugged title from it. */
    private fun slugArtist(link: String, title: String): String {
        // The slug is the link's last path segment once trailing slashes are removed, so
        // ".../foo-bar-baz-qux/" gives "foo-bar-baz-qux".
        val slug = link.trimEnd('/').substringAfterLast('/')
        // The title is tried both as is and without any bracketed parts.
        val words = listOf(slugOf(title), slugOf(title.replace(Regex("\\s*[(\\[].*?[)\\]]"), ""))).filter(String::isNotEmpty).distinct()
        // Three attempts run in order: the slugged title as the slug's suffix, then the title
        // inside the slug with the artist taken before it, and finally stripping the last
        // candidate off the end. With slug "foo-bar-baz-qux" and slugged title "baz-qux", the
        // first attempt gives "foo-bar".
        val artist = words.firstNotNullOfOrNull { w -> slug.takeIf { it.endsWith("-$w") }?.removeSuffix("-$w") }
            ?: words.firstNotNullOfOrNull { w -> slug.takeIf { "-$w-" in it }?.substringBefore("-$w-") }
            ?: slug.removeSuffix(words.last())
        // Stray dashes are trimmed before hyphens become spaces, so "foo-bar-" becomes "foo bar".
        return artist.trim('-').split('-').joinToString(" ")
    }

    /** Pitchfork album reviews. The artist comes from the cover file name
     *  ("Artist - Title.ext"), or else from the link's slug. */
    fun pitchforkRecords(): List<Pick> =
        items("https://pitchfork.com/feed/feed-album-reviews/rss").map { i ->
            val raw = i.thumb?.substringAfterLast('/')?.urlDecode()?.substringBeforeLast('.') ?: ""
            // If the cover name "Foo - Bar" ends with the title "Bar", ignoring case, dropping the
            // title and trimming spaces and dashes leaves "Foo". If it doesn't match, or nothing
            // is left, the artist falls back to the slug.
            val artist = raw.takeIf { it.endsWith(i.title, ignoreCase = true) }?.dropLast(i.title.length)?.trim(' ', '-', '–')?.takeIf(String::isNotEmpty) ?: slugArtist(i.link, i.title)
            // The cover is kept only when a file name could be read from it.
            Pick(true, i.title, artist, "pitchfork", i.text, i.link, i.at, i.thumb?.takeIf { raw.isNotEmpty() })
        }

    /** Pitchfork track reviews: the title drops any bracketed tail and
     *  surrounding quotes; the artist comes from the link's slug. */
    fun pitchforkSongs(): List<Pick> =
        items("https://pitchfork.com/feed/feed-track-reviews/rss").map { i ->
            val title = i.title.substringBefore(" [").trim(*QUOTES.toCharArray())
            // The cleaned title, with no bracketed tail or quotes, is the one matched against the
            // slug.
            Pick(false, title, slugArtist(i.link, title), "pitchfork", i.text, i.link, i.at, null)
        }

    /**
     * The raw item has its escaped angle brackets restored so that the regex can match "Album Of
     * The Week: Artist <em>Album</em>". Items without this pattern are dropped, and the blurb is
     * always empty.
     */
    fun stereogum(): List<Pick> = items("https://www.stereogum.com/category/album-of-the-week/feed/").mapNotNull { i ->
        Regex("Album Of The Week:\\s*(.+?)\\s*<em>(.+?)</em>")
            .find(i.raw.replace("&lt;", "<").replace("&gt;", ">"))?.let {
                // Group 2 is the album and group 1 the artist, the reverse of their order in Pick.
                Pick(true, plain(it.groupValues[2]), plain(it.groupValues[1]), "stereogum", "", i.link, i.at, null)
            }
    }

    /** Bandcamp Daily's "Album of the Day" posts, titled "Artist, “Album”". */
    fun bandcamp(): List<Pick> = items("https://daily.bandcamp.com/feed").filter { "Album of the Day" in it.tags }.mapNotNull { i ->
        Regex("^(.+),\\s*[“\"](.+)[”\"]$").find(i.title)?.let {
            // The artist group is greedy, so "A, B, “C”" yields the artist "A, B". The blurb loses
            // its trailing read-more sentence.
            Pick(true, it.groupValues[2], it.groupValues[1], "bandcamp daily", i.text.removeSuffix("Read full story on the Bandcamp Daily.").trim(), i.link, i.at, null)
        }
    }

    /** NME album reviews, titled "Artist – ‘Album’ review: tagline";
     *  the tagline becomes the blurb. */
    fun nme(): List<Pick> = items("https://www.nme.com/reviews/album/feed").mapNotNull { i ->
        Regex("^(.+?)\\s+[–-]\\s+[‘'\"“](.+?)[’'\"”]\\s+review:?\\s*(.*)$").find(i.title)?.let {
            // "Foo – ‘Bar’ review: great" gives the title "Bar", the artist "Foo" and the blurb
            // "great". The blurb is empty when nothing follows "review".
            Pick(true, it.groupValues[2], it.groupValues[1], "nme", it.groupValues[3], i.link, i.at, null)
        }
    }

    /** The Quietus reviews, titled "Artist – Album" or "Artist - Album". */
    fun quietus(): List<Pick> = items("https://www.thequietus.com/feed").filter { "Reviews" in it.tags }.mapNotNull { i ->
        i.title.split(" – ", " - ").takeIf { it.size == 2 }?.let { (artist, title) ->
            Pick(true, title, artist, "the quietus", i.text.removePrefix("$artist $title").trim(), i.link, i.at, null)
        }
    }

    /** Aquarium Drunkard posts titled "Artist :: Title"; non-music
     *  posts are filtered out by their title. */
    fun aquarium(): List<Pick> = items("https://aquariumdrunkard.com/feed/").filter { "Podcast" !in it.tags }.mapNotNull { i ->
        i.title.split(" :: ").takeIf { it.size == 2 }?.let { (a, t) ->
            when {
                // Series, video, interview and site posts are identified by their artist or title
                // part, and they return null so mapNotNull drops them.
                a.startsWith("Transmissions") || a == "Videodrome" || t.startsWith("(") || t.contains("Interview", ignoreCase = true) || a.contains("Aquarium Drunkard") -> null
                else -> Pick(true, t, a, "aquarium drunkard", i.text, i.link, i.at, null)
            }
        }
    }

    /** Gorilla vs. Bear: "Listen to Artist's Record" posts are records;
     *  other "Artist – Song" posts, except photos and videos, are songs. */
    fun gorilla(): List<Pick> = items("https://www.gorillavsbear.net/feed/").mapNotNull { i ->
        Regex("^listen to (.+?)[’']s (.+)$", RegexOption.IGNORE_CASE).find(i.title)?.let {
            // Titles are matched without regard to case, so "Listen To Foo's Bar" is also a
            // record.
            Pick(true, it.groupValues[2], it.groupValues[1], "gorilla vs. bear", "", i.link, i.at, null)
        } ?: when {
            // A song is made only when the title splits into exactly two parts on " – ". The track
            // keeps only the text before " / ".
            i.title.startsWith("photos", ignoreCase = true) || i.title.startsWith("video", ignoreCase = true) -> null
            else -> i.title.split(" – ").takeIf { it.size == 2 }?.let { (artist, track) -> Pick(false, track.substringBefore(" / "), artist, "gorilla vs. bear", "", i.link, i.at, null) }
        }
    }

    /*
     * Collects album and track recommendations from several music publications into Pick values,
     * reading feed entries through items and, where needed, full pages through get. Each source parses
     * titles or markup with regexes and drops entries that don't fit its pattern. Picks from one
     * source that share a date are spread out by whole minutes, so their published order survives
     * sorting. electronic is the public entry: it runs each source, ignores any that throws, drops
     * picks missing a title or artist, and sorts newest first.
     */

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
                    .mapIndexed { i, m -> Pick(false, m.groupValues[2].trim(), m.groupValues[1].trim(), "the fader", "", ep.link, ep.at + (10 - i) * 60_000L) }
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
        ::stereofox,
        ::headphone,
        ::inverted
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
            .findAll(page).map { it.groupValues[3] to it.groupValues[1] }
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

    /*
     * Collects music picks from two feeds, matches them against the artists a listener plays, and
     * parses the releases out of a weekly thread. headphone and inverted split each feed title on " –
     * " into a Pick. yours sends picks through an artist index built from play counts, then
     * de-duplicates them, sorts them newest first and spreads repeated artists out with apart.
     * outThisFriday fetches an RSS search, takes the first matching entry and pulls the releases out
     * with regexes, returning null on any failure.
     */

    internal fun headphone(): List<Pick> = items("https://headphonecommute.com/feed/").mapNotNull { i ->
        val albumPost = i.tags.any { it in setOf("Albums", "EPs", "Reviews") }
        val premiere = i.tags.contains("Track Premiere")
        if (!albumPost && !premiere) return@mapNotNull null
        val p = i.title.split(" – ")
        // A title with no " – " or with more than one gives a split size other than 2, and the
        // item is dropped.
        if (p.size != 2) return@mapNotNull null
        Pick(albumPost, p[1].trim(), p[0].trim(), "headphone commute", i.text, i.link, i.at, null)
    }

    internal fun inverted(): List<Pick> = items("https://inverted-audio.com/feed/")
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
            .let { apart(it) { y -> yoursLower(y) } }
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
            Release(title = plain(it.groupValues[4]), artist = plain(it.groupValues[2]), label = plain(it.groupValues[5]), mark = plain(it.groupValues[1]), link = if (it.groupValues[1].contains("*")) "" else it.groupValues[3].trim(), genres = plain(it.groupValues[6]).split(",").map(String::trim).filter(String::isNotEmpty))
        }
            .filter { it.artist.isNotEmpty() && it.title.isNotEmpty() }
            .distinctBy { bare(it.artist) + "/" + bare(it.title) }
            .toList()
        if (items.isEmpty()) return null
        // A title such as "New Music Friday: X, Y (Z)" gives the label "x".
        Week(label.substringAfter(":").substringBefore(",").substringBefore("(").trim().lowercase(), url, items)
    }.getOrNull()

    /*
     * Finds cover art and orders curated music picks for display. Cover lookups either scrape a
     * release page's meta tags or query the iTunes lookup service, and any failure comes back as null
     * through runCatching. kinds buckets releases by genre keywords from the KINDS table, fair
     * interleaves sources so that no single one dominates, and recordsOfTheDay rotates the lead disc
     * by calendar day. Apart from that table, these functions keep no state.
     */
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
        val w = squareImageAtMeta(html, "og:image:width")?.toIntOrNull()
        val h = squareImageAtMeta(html, "og:image:height")?.toIntOrNull()
        if (w == null || h == null || w != h || w < 300) return null
        // Decodes HTML-escaped ampersands so that the URL can be fetched as it stands.
        squareImageAtMeta(html, "og:image")?.replace("&#038;", "&")?.replace("&amp;", "&")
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

    /*
     * Collects what several radio stations are playing now and finds spoken remarks about a given
     * song. onAir calls each station reader in turn. Each reader fetches one page through get and
     * returns title, artist and an optional art link, but only when the latest entry is current. Any
     * exception a reader throws becomes null, and that station is dropped. saidOf works separately on
     * a list of Pick: it filters on normalized title and artist, then passes each remaining line
     * through quoted to strip citations.
     */

    // Picks whose spoken line is about this song, matched on title and primary
    // artist (either artist name may be a prefix of the other). One pick is kept
    // per source, its line trimmed to the quoted words, and only lines of at
    // least 30 characters survive.
    fun saidOf(picks: List<Pick>, title: String, artist: String): List<Pick> {
        val t = saidOfPlainName(title)
        // Only the text before the first ", " counts as the primary artist, so "Ann, Bo" is
        // matched as "Ann".
        val a = saidOfPlainName(artist.substringBefore(", "))
        if (t.isEmpty() || a.isEmpty()) return emptyList()
        // The sort comes before distinctBy because distinctBy keeps the first pick per source. As
        // a result, each source keeps its longest line, with source names compared
        // case-insensitively. The 30-character floor is applied after trimming.
        return picks
            .filter { p ->
                p.record && p.said.isNotBlank() && saidOfPlainName(p.title) == t &&
                    saidOfPlainName(p.artist.substringBefore(", ")).let { it == a || it.startsWith(a) || a.startsWith(it) }
            }
            .sortedByDescending { it.said.length }
            .distinctBy { it.from.lowercase() }
            .map { it.copy(said = quoted(it)) }
            .filter { it.said.length >= 30 }
    }

    /**
     * Trims a pick's spoken line down to the remark itself by removing citations of the record.
     */
    private fun quoted(p: Pick): String {
        var s = p.said.trim()
        // Drop a leading citation: either "title by artist" or a
        // "name – text (text)" header.
        val by = "${p.title} by ${p.artist}"
        // The prefix is compared case-insensitively, and its length is taken from the pick's own
        // title and artist.
        if (s.lowercase().startsWith(by.lowercase())) s = s.drop(by.length)
        else Regex("^[^—–]{1,100}\\s[—–]\\s[^(]{1,160}\\([^)]{1,80}\\)").find(s)?.let { s = s.drop(it.value.length) }
        // A line that cites the record ("title (subtitle) by ...") more than 20
        // characters in keeps only the words before the citation; failing that,
        // a trailing title past the first 20 characters is cut off.
        val anchor = Regex("${Regex.escape(p.title)}(\\s*\\([^)]*\\))?\\s+by\\s", RegexOption.IGNORE_CASE).find(s)
        // For "Love this one, it lifts me. Song by Band", the anchor "Song by " starts at index
        // 28, which is past 20. Only "Love this one, it lifts me." is kept. A citation within the
        // first 20 characters is left in place.
        if (anchor != null && anchor.range.first > 20)
            s = s.substring(0, anchor.range.first).trimEnd(' ', ',', ':', '—', '–', '-')
        else {
            // This regex matches the title only at the very end, optionally followed by a
            // parenthesis and an ellipsis.
            val title = Regex("\\s${Regex.escape(p.title)}(\\s*\\([^)]*\\))?…?$", RegexOption.IGNORE_CASE).find(s)
            if (title != null && title.range.first > 20)
                s = s.substring(0, title.range.first).trimEnd(' ', ',', ':', '—', '–', '-')
        }
        return s.trim()
    }

    // Match key: "artist/title" lowercased, keeping only letters, digits and the slash.
    fun key(p: Pick): String = "${p.artist}/${p.title}".lowercase()
        .filter { it.isLetterOrDigit() || it == '/' }

    // What is playing now on each station. A station whose read fails or
    // returns nothing is left out.
    fun onAir(): List<Aired> {
        // The stations are read one after another, in this order, and the result keeps the same
        // order.
        val plays = listOf(
            Triple("skexp", "kexp", ::kexp),
            Triple("skcrw-e24", "kcrw eclectic24", ::kcrw),
            Triple("sthe-current", "the current", ::current),
            Triple("swxpn", "wxpn", ::xpn),
            Triple("sfip", "fip", ::fip),
            Triple("swfuv", "wfuv", ::wfuv),
            Triple("sradio-paradise", "radio paradise", ::paradise),
        ).mapNotNull { (key, name, f) ->
            runCatching { f() }.getOrNull()?.let { (t, a, art) -> Aired(key, name, t.trim(), a.trim(), art) }
        }
        // Drop readings that name no song or artist, or whose artist starts with "|" or "[".
        return plays.filter { it.title.isNotBlank() && it.artist.isNotBlank() && !it.artist.startsWith("|") && !it.artist.startsWith("[") }
    }

    // One step of the livemeta answer, by its key.
    private fun stepFor(steps: JSONObject, key: String): JSONObject = steps.getJSONObject(key)

    // The name of one highlighted artist.
    private fun artistName(a: JSONArray, index: Int): CharSequence = a.optJSONObject(index)?.optString("name") ?: a.optString(index)

    // Played within the last twelve minutes.
    private fun recent(at: Long) = nowMs() - at < 12 * 60_000L

    internal fun kexp(): Triple<String, String, String?>? {
        val p = JSONObject(get("https://api.kexp.org/v2/plays/?limit=1")).getJSONArray("results").optJSONObject(0)
        // getString throws when "airdate" is missing, and onAir's runCatching catches that. An
        // unparseable time becomes 0, which never counts as recent. Only entries whose play type
        // is a track play are accepted.
        val on = p != null && p.optString("play_type") == "trackplay" && recent(iso8601(p.getString("airdate")) ?: 0)
        return (if (on) p else null)?.let {
            // The main image is used when present, then the thumbnail, and null when both are
            // empty.
            Triple(it.optString("song"), it.optString("artist"), it.optString("image_uri").ifEmpty { it.optString("thumbnail_uri") }.ifEmpty { null })
        }
    }

    internal fun kcrw(): Triple<String, String, String?>? {
        val t = JSONArray(get("https://tracklist-api.kcrw.com/Music/all/1")).optJSONObject(0)
        // Only the first tracklist entry is checked. It must have aired within the last twelve
        // minutes.
        val on = if (t != null && recent(iso8601(t.getString("datetime")) ?: 0)) t else null
        return on?.let {
            // The size token in the art link is swapped for the larger size.
            Triple(it.optString("title"), it.optString("artist"),
                it.optString("albumImageLarge").replace("100x100bb", "600x600bb").ifEmpty { null })
        }
    }

    fun current(): Triple<String, String, String?>? {
        val html = get("https://www.thecurrent.org/playlist/the-current").replace("\\\"", "\"")
        // Reads at most 2000 characters from the first "plays" array in the page. The method
        // returns null when that array is absent.
        val block = html.indexOf("\"plays\":[{").let { i -> if (i < 0) return null else html.substring(i, minOf(html.length, i + 2000)) }
        // The first play ends where the next play object begins.
        val play = block.substringBefore("}},{")
        val on = currentField(play, "played_at")?.let { recent(iso8601(it) ?: 0) } == true
        return if (on)
            // A missing title or artist makes the whole result null. A missing art link is
            // allowed.
            Triple(currentField(play, "title") ?: return null, currentField(play, "artist") ?: return null,
                currentField(play, "art_url"))
        else null
    }

    internal fun xpn(): Triple<String, String, String?>? {
        // The playlist file is chosen by today's date in the station's zone.
        val day = todayIn("America/New_York")
        val slot = JSONArray(get("https://origin.xpn.org/utils/playlist/json/$day.json")).optJSONObject(0)
        // The timeslice is a wall-clock time in the station's own zone.
        val on = slot != null && Regex("(\\d{4})-(\\d{2})-(\\d{2}) (\\d{2}):(\\d{2}):(\\d{2})")
            .find(slot.getString("timeslice"))?.groupValues?.map { it.toIntOrNull() ?: 0 }
            ?.let { g -> recent(zoned("America/New_York", g[1], g[2], g[3], g[4], g[5], g[6])) } == true
        // groupValues[0] is the full match, so g[1] to g[6] hold the year through the second. Any
        // part that fails to parse becomes 0.
        return if (slot != null && on) Triple(slot.optString("song"), slot.optString("artist"), slot.optString("image").ifEmpty { null }) else null
    }

    // The current song is the song step whose start..end window holds now
    // (counting a start up to 30 seconds ahead). The artist is the highlighted
    // artists joined, or the authors when there are none.
    internal fun fip(): Triple<String, String, String?>? {
        // Step start and end times are in seconds, so now is converted from milliseconds.
        val now = nowMs() / 1000
        val steps = JSONObject(get("https://api.radiofrance.fr/livemeta/pull/7")).getJSONObject("steps")
        // When more than one song step fits, the first one in key iteration order is taken.
        val step = steps.keys().asSequence().map { stepFor(steps, it) }
            .firstOrNull { it.optString("embedType") == "song" && it.optLong("start") <= now + 30 && now < it.optLong("end") } ?: return null
        val by = step.optJSONArray("highlightedArtists")?.let { a ->
            (0 until a.length()).joinToString(", ") { artistName(a, it) }
        }
        // The authors field is used when the highlighted-artists array is absent or yields an
        // empty string.
        return Triple(step.optString("title"), by?.ifEmpty { null } ?: step.optString("authors"), step.optString("visual").ifEmpty { null })
    }


    /*
     * Looks up now-playing cues from two radio feeds and finds cover art for a title and artist. The
     * radio readers turn each station's JSON into a (title, artist, cover) triple. namesOf expands a
     * cue into alternative spellings, and coverOrThrow tries each spelling against iTunes and then
     * Deezer until one returns a URL. Deezer hits are accepted only when both the title and the credit
     * agree with the cue, using credited and creditMatches.
     */
    // Radio Paradise publishes its own now-playing metadata for the main mix (chan=0).
    internal fun paradise(): Triple<String, String, String?> {
        val info = JSONObject(get("https://api.radioparadise.com/api/now_playing?chan=0"))
        // A missing or empty "cover" field gives an empty string, which becomes null.
        return Triple(info.optString("title"), info.optString("artist"), info.optString("cover").ifEmpty { null })
    }

    // WFUV publishes its now-playing feed; a MUSIC event is only trusted if its timestamp is recent.
    internal fun wfuv(): Triple<String, String, String?>? {
        val live = JSONObject(get("https://wfuv.org/sites/default/files/player/playlist/now_playing.json"))
            .optJSONObject("live") ?: return null
        // The && short-circuits, so the timestamp is parsed only for MUSIC events.
        val playing = live.optString("event_type") == "MUSIC" && run {
            // getString throws when "timestamp" is absent, so that case throws out of wfuv instead
            // of returning null. The groups are two, two, four, then three two-digit fields, and
            // the four-digit group is passed to zoned first.
            val g = Regex("(\\d{2})(\\d{2})(\\d{4})-(\\d{2})(\\d{2})(\\d{2})")
                .find(live.getString("timestamp"))?.groupValues?.map { it.toIntOrNull() ?: 0 }
            // Stamp is Eastern Time regardless of the user's device zone.
            g != null && recent(zoned("America/New_York", g[3], g[1], g[2], g[4], g[5], g[6]))
        }
        if (!playing) return null
        // This feed supplies no cover, so the caller has to look one up.
        return Triple(live.optString("title"), live.optString("artist"), null)
    }

    // Cover art as a remote URL, or null on any failure.
    fun cover(title: String, artist: String, record: Boolean): String? =
        runCatching { coverOrThrow(title, artist, record) }.getOrNull()

    // Candidate (title, artist) readings of a cue, the literal one near the front and the
    // stripped-down variants after it.
    private fun namesOf(title: String, artist: String): List<Pair<String, String>> {
        // Keeps only the lead name. "A feat. B, C" is cut at the comma to "A feat. B", and then
        // the feat clause is dropped, leaving "A".
        val who = artist.substringBefore(",").substringBefore(" & ")
            .replace(Regex("\\s+(feat\\.?|ft\\.?|with)\\s.*$", RegexOption.IGNORE_CASE), "").trim()
        // Drops bracketed asides, featuring clauses and edition suffixes, so "Song (Live) - Deluxe
        // Edition" becomes "Song".
        val plain = title.replace(Regex("\\s*[(\\[][^)\\]]*[)\\]]"), "")
            .replace(Regex("\\s+(feat\\.?|ft\\.?|with)\\s.*$", RegexOption.IGNORE_CASE), "")
            .replace(Regex("\\s+-\\s+.*(edition|remaster|deluxe|version|anniversary).*$", RegexOption.IGNORE_CASE), "").trim()
        // Dots are removed before the comparison, so "S/T" and "St." both count as self-titled.
        val selfTitled = title.trim().lowercase().replace(".", "") in setOf("s/t", "st", "self-titled", "self titled")
        // Characters from U+0250 upward (except the right single quote) become spaces.
        val latin = plain.map { if (it >= '\u0250' && it != '\u2019') ' ' else it }
            .joinToString("").replace(Regex("\\s+"), " ").trim()
        // Secondary credited artists, each paired with the plain title.
        val credits = credited(artist).drop(1)
        // distinct() removes repeats, such as when the plain reading equals the literal one.
        return buildList {
            if (selfTitled) add(who to who)   // self-titled: the artist name is the title
            add(title to artist)
            if (plain.isNotEmpty()) add(plain to who)
            // A result shorter than two characters is too little to search on, so it is skipped.
            if (latin.length >= 2) add(latin to who)
            // When the whole title was a bracketed aside, plain is empty and the full title is
            // used instead.
            credits.forEach { add((plain.ifEmpty { title }) to it) }
        }.distinct()
    }

    // Every artist named in a credit, split on commas, "&", "+", "x", "and", "with", "feat", "ft" and "vs".
    fun credited(artist: String): List<String> =
        Regex("\\s*(?:,|&|\\+|\\bx\\b|\\band\\b|\\bwith\\b|\\bfeat\\.?|\\bft\\.?|\\bvs\\.?)\\s*",
            RegexOption.IGNORE_CASE).split(artist)
            .map { it.trim() }.filter { it.isNotEmpty() }.distinct()

    // True when the found credit and any credited name of the artist contain one another
    // after normalising both with plainName.
    private fun creditMatches(found: String, artist: String, plainName: (String) -> String): Boolean {
        val f = plainName(found)
        if (f.isEmpty()) return false
        // The raw lead credit is added in case splitting broke a name apart. Containment in either
        // direction counts as a match.
        return (credited(artist) + artist.substringBefore(",")).map { plainName(it) }
            .filter { it.isNotEmpty() }
            .any { f.contains(it) || it.contains(f) }
    }

    // Returns the first cover any service finds; throws only when every single lookup failed.
    fun coverOrThrow(title: String, artist: String, record: Boolean): String? {
        var calls = 0
        var failed: Throwable? = null
        var failures = 0

        // With three readings there are up to six calls, in order: iTunes then Deezer for each
        // reading.
        for ((t, a) in namesOf(title, artist)) {
            val asks: List<(String, String, Boolean) -> String?> = listOf(
                { ct, ca, r -> itunesOrThrow(ct, ca, r) },
                { ct, ca, r -> deezerOrThrow(ct, ca, r) },
            )
            for (ask in asks) {
                calls++
                val art = runCatching { ask(t, a, record) }
                    .onFailure { if (failed == null) failed = it; failures++ }
                    .getOrNull() ?: continue
                return art
            }
        }
        // If five calls threw and one returned null, the result is null rather than an error. The
        // first failure is the one that is rethrown.
        if (calls > 0 && failures == calls) throw failed!!
        return null
    }

    // Deezer cover lookup, or null on any failure.
    fun deezer(title: String, artist: String, record: Boolean): String? =
        runCatching { deezerOrThrow(title, artist, record) }.getOrNull()

    // Picks the first of up to eight search hits whose plain title is a prefix of the cue's
    // (or the other way round) and whose credit matches the artist.
    internal fun deezerOrThrow(title: String, artist: String, record: Boolean): String? {
        // Double quotes are stripped so each quoted field stays intact. Only the first
        // comma-separated artist is searched.
        val q = urlEncode("artist:\"${artist.substringBefore(",").trim().replace("\"", "")}\" " +
            "${if (record) "album" else "track"}:\"${title.replace("\"", "")}\"")
        val data = JSONObject(get("https://api.deezer.com/search/${if (record) "album" else "track"}?q=$q&limit=8"))
            .optJSONArray("data") ?: return null
        val wt = deezerOrThrowPlainName(title)
        val r = (0 until data.length()).map { data.getJSONObject(it) }.firstOrNull {
            val t = deezerOrThrowPlainName(it.optString("title"))
            val who = it.optJSONObject("artist")?.optString("name").orEmpty()
            // An empty normalised cue title rejects every hit. Otherwise the titles "song" and
            // "song live" match in either order.
            creditMatches(who, artist, ::deezerOrThrowPlainName) && wt.isNotEmpty() && (t.startsWith(wt) || wt.startsWith(t))
        } ?: return null
        // An album hit carries cover_xl directly, while a track hit holds it inside its "album"
        // object.
        return (if (record) r else r.optJSONObject("album"))?.optString("cover_xl")?.ifEmpty { null }
    }

    // True when the URL points at an auto-generated YouTube mix or a Liked/Saved list, or the
    // uploader name is a generic YouTube or chart label rather than an artist.
    fun tubeBranded(url: String, by: String): Boolean =
        Regex("[?&]list=(RD|PL4fGSI1pDJn)").containsMatchIn(url) ||
            Regex("[?&]list=(LM|SE)(&|$)").containsMatchIn(url) ||
            Regex("(^|/)VL(LM|SE)$").containsMatchIn(url) ||
            by.trim().lowercase() in setOf("youtube music", "youtube", "chart", "charts", "auto playlist")

    // iTunes cover lookup, or null on any failure.
    fun itunes(title: String, artist: String, record: Boolean): String? =
        runCatching { itunesOrThrow(title, artist, record) }.getOrNull()

    /*
     * Pulls music picks out of RSS feed items and web page markup, and finds cover art for them. Feed
     * text goes through tag to get an element's body, cdata to drop its markers, plain to strip tags
     * and decode entities, and sentence to cut a description down to one sentence. get fetches a URL
     * with a redirect cap and throws on error statuses, and itunesOrThrow uses it to query a search
     * API, comparing names reduced to letters and digits. Small helpers turn regex matches into Pick
     * values, spacing their timestamps a minute apart by position.
     */

    /**
     * Removes the markers wherever they occur, not just at the ends, and keeps the enclosed text
     * unchanged.
     */
    private fun cdata(s: String) = s.replace("<![CDATA[", "").replace("]]>", "")

    /**
     * Used by the generic named-entity pass in plain, where names not in this map are left as they
     * are.
     */
    private val named = mapOf("amp" to "&", "rsquo" to "\u2019", "lsquo" to "\u2018",
        "ldquo" to "\u201C", "rdquo" to "\u201D", "ndash" to "\u2013", "mdash" to "\u2014",
        "quot" to "\"", "nbsp" to " ", "hellip" to "\u2026", "apos" to "'")

    private fun plain(raw: String): String {
        // Tags are stripped first, and then the common entities are replaced literally; "&amp;"
        // goes first, so "&amp;lt;" ends up as "<".
        var s = raw.replace(Regex("<[^>]+>"), "")
            .replace("&amp;", "&").replace("&#8217;", "\u2019").replace("&#8216;", "\u2018")
            .replace("&#8220;", "\u201C").replace("&#8221;", "\u201D").replace("&#8211;", "\u2013")
            .replace("&#8212;", "\u2014").replace("&#038;", "&").replace("&quot;", "\"")
            .replace("&#039;", "'").replace("&#39;", "'").replace("&lt;", "<").replace("&gt;", ">")
            .replace("&nbsp;", " ")
        // Any remaining decimal reference becomes the character with that code, for example
        // "&#233;" becomes "é"; codes above 65535 become a surrogate pair, and codes outside Unicode
        // vanish.
        s = s.replace(Regex("&#(\\d+);")) { it.groupValues[1].toIntOrNull()?.codePoint() ?: "" }
        // Only lowercase entity names match this pattern.
        s = s.replace(Regex("&([a-z]+);")) { named[it.groupValues[1]] ?: it.value }
        // A second strip removes markup that only appeared once "&lt;" and "&gt;" were decoded,
        // and then whitespace runs collapse to single spaces.
        return s.replace(Regex("<[^>]+>"), "").replace(Regex("\\s+"), " ").trim()
    }

    // Where the first sentence really ends: ignore "." after initials ("A."), after words
    // that already hold a dot, or after common abbreviations.
    private fun sentence(raw: String): String {
        // A trailing ellipsis is dropped so that the length check below sees only real text.
        val t = raw.removeSuffix("\u2026").trim()
        // A sentence end is ".", "!" or "?" followed by a space or the end of the text. The word
        // before it has leading brackets and quotes trimmed, and the first end that passes the
        // tests wins, so in "Dr. Dre returns with a new single. More" the cut comes after
        // "single".
        val cut = Regex("[.!?](\\s|$)").findAll(t).map { it.range.first }.firstOrNull { i ->
            val word = t.substring(0, i).substringAfterLast(' ').trimStart('(', '"', '\u201C', '\u2018')
            val initial = word.length == 1 && word[0].isUpperCase()
            val dotted = word.contains('.')
            !initial && !dotted && word.lowercase() !in setOf("mr", "mrs", "ms", "dr", "st", "vs", "jr", "sr",
                "feat", "ft", "vol", "no", "pt", "vs")
        }
        // The cut must lie past index 20, so a short opener such as "Wow." never becomes the whole
        // blurb; otherwise the full text is kept.
        val s = if (cut != null && cut > 20) t.substring(0, cut + 1) else t
        // Text over 220 characters is cut at the last space before 220, trailing punctuation and
        // dashes are trimmed, and an ellipsis is added.
        return if (s.length <= 220) s else
            "${s.take(220).substringBeforeLast(' ').trimEnd(',', ';', ':', '\u2014', '\u2013', '-', ' ')}\u2026"
    }

    // Does the text end on an initial ("A.") rather than a real sentence end?
    fun cutShort(said: String): Boolean = Regex("(^|\\s)[A-Z]\\.$").containsMatchIn(said.trim())

    fun get(url: String): String {
        // Follow redirects, up to a cap: a loop must fail, not hang.
        val r = http(url = url, headers = mapOf(
            "User-Agent" to "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_15_7) ink music/0.1 (+https://curation.example; contact@curation.example)",
        ), connectTimeout = 8000, readTimeout = 15000, maxHops = 4)
        // If the response after maxHops is still a redirect, error throws IllegalStateException.
        if (r.code in 300..399) error("too many redirects: $url")
        if (r.code >= 400) throw IOException("${r.code} $url")
        return r.text
    }

    /**
     * The match is non-greedy, so the first closing tag ends it, and it spans newlines; a missing
     * element gives "".
     */
    private fun tag(s: String, t: String): String =
        Regex("<$t[^>]*>(.*?)</$t>", RegexOption.DOT_MATCHES_ALL).find(s)?.groupValues?.get(1)?.let(::cdata) ?: ""

    // One feed item from the body of an <item> element.
    private fun item(m: MatchResult): Item {
        val it = m.groupValues[1]
        // The raw description is kept alongside its one-sentence plain form.
        val raw = tag(it, "description")
        // A pubDate that rfc1123 cannot parse gives 0.
        return Item(
            plain(tag(it, "title")),
            plain(tag(it, "link")),
            rfc1123(plain(tag(it, "pubDate"))) ?: 0L,
            sentence(plain(raw)),
            raw,
            Regex("<category[^>]*>(.*?)</category>", RegexOption.DOT_MATCHES_ALL).findAll(it)
                .map { c -> plain(cdata(c.groupValues[1])) }.toList(),
            Regex("<media:thumbnail url=\"([^\"]+)\"").find(it)?.groupValues?.get(1),
        )
    }

    fun folded(s: String): String = fold(s)

    // Letters and digits only, bracketed parts dropped.
    private fun saidOfPlainName(s: String): String =
        folded(s).replace(Regex("\\s*[(\\[].*?[)\\]]"), "").filter { it.isLetterOrDigit() }

    // As above, but falls back to the whole name when the brackets held everything.
    internal fun deezerOrThrowPlainName(s: String): String =
        folded(s).replace(Regex("\\s*[(\\[].*?[)\\]]"), "").filter { it.isLetterOrDigit() }
            .ifEmpty { folded(s).filter { it.isLetterOrDigit() } }

    /**
     * Matches only when the property attribute comes before content.
     */
    private fun squareImageAtMeta(html: String, name: String): String? =
        Regex("<meta[^>]+property=\"$name\"[^>]+content=\"([^\"]+)\"")
            .find(html)?.groupValues?.get(1)

    /**
     * For example, "Guns N’ Roses & Friends" becomes "guns-n-roses-and-friends".
     */
    private fun slugOf(s: String): String =
        s.lowercase().replace(Regex("[’']"), "").replace("&", "and")
            .replace(Regex("[^a-z0-9]+"), "-").trim('-')

    /**
     * Reads the first "k":"value" pair from raw JSON text without parsing it, and gives null when
     * the pair is absent.
     */
    private fun currentField(play: String, k: String): String? =
        Regex("\"$k\":\"([^\"]*)\"").find(play)?.groupValues?.get(1)

    // Cover art from the iTunes search for a matching song or album, scaled up to 1200px;
    // null when nothing matches.
    internal fun itunesOrThrow(title: String, artist: String, record: Boolean): String? {
        // Letters and digits only, bracketed parts dropped; falls back to the whole name
        // when the brackets held everything.
        fun plainName(s: String): String =
            folded(s).replace(Regex("\\s*[(\\[].*?[)\\]]"), "").filter { it.isLetterOrDigit() }
                .ifEmpty { folded(s).filter { it.isLetterOrDigit() } }

        val term = urlEncode("$artist $title")
        // Searches albums when record is true and songs otherwise, with at most 8 results.
        val o = JSONObject(get("https://itunes.apple.com/search?term=$term&entity="
            + (if (record) "album" else "song") + "&limit=8"))
        val results = o.optJSONArray("results") ?: return null
        // Takes the first result, in API order, whose artist matches and whose title is a prefix
        // of the wanted title or the reverse. Its artworkUrl100, such as ".../100x100bb.jpg", is
        // rewritten to ".../1200x1200bb.jpg".
        return (0 until results.length()).map { results.getJSONObject(it) }.firstOrNull { r ->
            val t = plainName(r.optString(if (record) "collectionName" else "trackName"))
            // An empty wanted title rejects every result, since an empty prefix would match
            // anything.
            val wt = plainName(title)
            creditMatches(r.optString("artistName"), artist) { plainName(it) } && wt.isNotEmpty()
                && (t.startsWith(wt) || wt.startsWith(t))
        }?.optString("artworkUrl100")?.takeIf { it.isNotEmpty() }
            ?.replace(Regex("/\\d+x\\d+[a-z-]*\\.(jpg|png)$"), "/1200x1200bb.$1")
    }

    private fun yoursLower(it: Yours): String = it.artist.lowercase()

    private fun outThisFridayGroup(it: MatchResult): String = it.groupValues[1]

    private fun nprPair(it: MatchResult): Pair<String, String> = it.groupValues[1] to it.groupValues[2]

    private fun nprPairNested(it: MatchResult): Pair<String, String> = it.groupValues[1] to it.groupValues[2]

    // "Artist, “Title”" in the plain text of a matched block.
    private fun faderMatch(m: MatchResult): MatchResult? =
        Regex("^(.{1,80}?),\\s*[\u201C\"](.{1,100})[\u201D\"]$").find(plain(m.groupValues[1]))

    // Later entries get earlier times, a minute apart, so the order is kept.
    private fun faderPick(i: Item, n: Int, m: MatchResult): Pick =
        Pick(false, m.groupValues[2], m.groupValues[1], "the fader", "", i.link, i.at - 60000L * n, null)

    /**
     * Title comes from group 3, artist from group 1 and link from group 2. The time stays 0 until
     * bandcampColumnShift sets it, and the match's start offset travels with the pick.
     */
    private fun bandcampColumnFirst(m: MatchResult): Pair<Pick, Int> =
        Pick(true, plain(m.groupValues[3]), plain(m.groupValues[1]), "bandcamp daily", "",
            m.groupValues[2], 0L, null) to m.range.first

    /**
     * Same as the first column, but with the flag set to false.
     */
    private fun bandcampColumnSecond(m: MatchResult): Pair<Pick, Int> =
        Pick(false, plain(m.groupValues[3]), plain(m.groupValues[1]), "bandcamp daily", "",
            m.groupValues[2], 0L, null) to m.range.first

    // Dated by order: each later pick a minute before the one above it.
    private fun bandcampColumnShift(at: Long, n: Int, pair: Pair<Pick, Int>): Pick {
        // Only the Pick is used and the offset is ignored; with n = 2 the time becomes at minus
        // 120000 ms.
        val (p) = pair
        return p.copy(at = at - 60000L * n)
    }

    /**
     * Picks whose artist is blank fail this test.
     */
    private fun bandcampColumnNotBlank(it: Pick): Boolean = it.artist.isNotBlank()

    /*
     * Declares the immutable value types for music curation: a pick, a track aired on a station, a
     * pick paired with an artist and play count, and releases grouped into a week. A private item type
     * sits alongside them.
     */

    /**
     * The art field is nullable, so a pick may carry no artwork.
     */
    data class Pick(
        val record: Boolean,
        val title: String,
        val artist: String,
        val from: String,
        val said: String,
        val link: String,
        val at: Long,
        val art: String? = null
    )

    data class Aired(
        val station: String,
        val name: String,
        val title: String,
        val artist: String,
        val art: String?
    )

    /**
     * The artist and play count stand next to the wrapped pick, apart from pick.artist.
     */
    data class Yours(val pick: Pick, val artist: String, val plays: Int)

    data class Release(
        val title: String,
        val artist: String,
        val label: String,
        val genres: List<String>,
        val link: String,
        val mark: String
    )

    data class Week(val day: String, val thread: String, val releases: List<Release>)

    private class Item(
        val title: String,
        val link: String,
        val at: Long,
        val text: String,
        val raw: String,
        val tags: List<String>,
        val thumb: String?
    )
}
