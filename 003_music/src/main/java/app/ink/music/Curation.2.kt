/*
 * Turns the feeds of several music publications into Pick values, with one public function per
 * feed. Each function reads the items of one feed URL with items, then takes title and artist from
 * the item's title, raw text, cover file name or link slug, usually with a regex or a split. Items
 * that don't fit the expected shape are dropped through mapNotNull or filter. The first Pick
 * argument is true for records and false for songs. QUOTES and slugArtist are helpers used only by
 * the Pitchfork functions.
 */
package app.ink.music

/** Critics' picks gathered from music publications' feeds. */
object Curation {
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
                Pick(true, it.groupValues[2].plain(), it.groupValues[1].plain(), "stereogum", "", i.link, i.at, null)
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
                a.startsWith("Transmissions"), a == "Videodrome", t.startsWith("("), t.contains("Interview", ignoreCase = true), a.contains("Aquarium Drunkard") -> null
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
            i.title.startsWith("photos", ignoreCase = true), i.title.startsWith("video", ignoreCase = true) -> null
            else -> i.title.split(" – ").takeIf { it.size == 2 }?.let { (artist, track) -> Pick(false, track.substringBefore(" / "), artist, "gorilla vs. bear", "", i.link, i.at, null) }
        }
    }
}
