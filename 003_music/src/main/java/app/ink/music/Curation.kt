/*
 * Collects album and song picks from music RSS feeds and orders them by date. Each reader fetches
 * a feed through items, which cuts the response into item blocks and builds an Item from each one.
 * Title or body regexes then pull out an artist and a title, and each match becomes a Pick whose
 * first flag is true for albums and false for songs. picks runs every reader in isolation, drops
 * entries with a blank artist or title, and sorts newest first. The object holds only constant
 * patterns and tables, so calls share no mutable state.
 */
package app.ink.music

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

    private val QUOTES = "\"“”‘’'"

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
                .map { itemOf(this, it) }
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
            { amg() },
            { c86() },
            { cityslang() },
            { clash() },
            { compiled() },
            { domino() },
            { eastern() },
            { innovativeLeisure() },
            { mute() },
            { mxdwn() },
            { poptones() },
            { transgressive() },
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
    private fun bestFit(): List<Pick> {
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
    private fun wire(): List<Pick> =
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
    private fun deadOceans(): List<Pick> {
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
    private fun diy(): List<Pick> = headlineSongs("https://diymag.com/feed", "diy")
}
