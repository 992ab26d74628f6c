/*
 * Turns curated playlists into picks with a plain song and artist. For each curator, a playlist
 * search is run and the first result is taken whose title contains the wanted text and whose
 * subtitle starts with the owner. Its tracks are read, filtered by length and passed through
 * clean. Playlists listed by id are split into a newest block and a slice of the rest that rotates
 * each day. Every pick is stamped one minute further back from the given time, so list order
 * becomes time order.
 */
package app.ink.music

/**
 * Curated picks read from YouTube Music playlists through InnerTube, cleaned to plain
 * song + artist. Each curator's playlists are found by a search restricted to playlists
 * and matched by their owner; the playlists in TURNS are read by id and rotated by day.
 */
object TubeCurators {
    /**
     * These are the credit names put on picks, and one name may be shared by several sources, as
     * BROSALEIGH is by two curators and a turn.
     */
    const val TRIPLE_J = "triple j"
    const val RAINBIRD = "alexrainbird"
    const val BROSALEIGH = "ink curated"

    // Each curator: who the picks are credited to, the playlist owner to match, the cap
    // on songs taken, and the (query, wanted title text) pairs to search, tried in order.
    private val ALL = listOf(
        Curator(TRIPLE_J, "triple j", 60, ::tripleJLists),
        Curator(RAINBIRD, "alexrainbirdmusic", 100, ::rainbirdLists),
        Curator(BROSALEIGH, "indie folk central", 40, ::indieFolkLists),
        Curator(BROSALEIGH, "josaleigh pollett", 40, ::brosaleighLists),
    )

    /**
     * Playlists read by id: the newest few are taken whole, and a fixed number of the
     * rest rotates each day.
     */
    private val TURNS = listOf(
        //   id               from         newest each
        Turn("PLWvaRHtDFbf0", BROSALEIGH, 10, 20),
    )

    /** Video marks in a title, in brackets or bare at the end. */
    private val VIDEO = Regex("\\s*[(\\[][^)\\]]*\\b(official|video|audio|lyrics?|visuali[sz]er|music video|mv)\\b[^)\\]]*[)\\]]\\s*$", RegexOption.IGNORE_CASE)
    /**
     * Removes a mark left bare at the end of a title, after an optional dash or bar, so "Song -
     * Official Music Video" becomes "Song".
     */
    private val VIDEO_BARE = Regex("\\s+[-|]?\\s*(visuali[sz]er|official\\s+(music\\s+|lyric\\s+)?video|music\\s+video|lyric\\s+video|official\\s+audio)\\s*$", RegexOption.IGNORE_CASE)
    // A bracketed part that is where the track is from rather than what it is:
    // "(from Challengers)" is soundtrack credit, not part of the title.
    private val FROM = Regex("\\s*[(\\[]\\s*from\\s+[^)\\]]*[)\\]]", RegexOption.IGNORE_CASE)
    /** The uploader is a label or a VEVO channel: the title carries the real artist. */
    private val LABEL = Regex("\\b(records|recordings|music group|entertainment|label|vevo|official)\\b", RegexOption.IGNORE_CASE)
    /**
     * Order matters here: a label's title is split only on the first three, while the
     * leading-artist strip tries all five.
     */
    private val SEPARATORS = listOf(" - ", " – ", " | ", ", ", ": ")

    /**
     * Picks from every curator and every turn, spaced a minute apart from [now]. A source
     * that fails contributes nothing.
     */
    fun picks(now: Long, year: Int): List<Curation.Pick> {
        // A failure for one curator yields an empty list for that curator alone. The index
        // restarts for each curator, so every curator's first song is stamped exactly at now.
        val lists = ALL.flatMap { c -> runCatching { songs(c, year) }.getOrElse { emptyList() }
            .mapIndexed { i, (title, artist, art) ->
                val (t, a) = clean(title, artist)
                Curation.Pick(false, t, a, c.from, "", "", now - i * 60_000L, art)
            } }
        // Turns also restart their stamps at now, and a failed read adds nothing.
        val turns = TURNS.flatMap { l -> runCatching { turn(l, now) }.getOrElse { emptyList() } }
        return lists + turns
    }

    /**
     * The picks from one playlist read by id: its newest songs whole, then the day's share
     * of the rest.
     */
    private fun turn(l: Turn, now: Long): List<Curation.Pick> {
        // Reads up to 5000 tracks using the id with a VL prefix. Only tracks of unknown length (0)
        // or 60 to 720 seconds are kept, and any whose cleaned song or artist is blank is dropped.
        val all = InnerTube().tracks("VL${l.id}", 5000)
            .filter { it.seconds == 0 || it.seconds in 60..720 }
            .map { val (t, a) = clean(it.title, it.artists.joinToString(", ")); Triple(t, a, it.art) }
            .filter { (t, a, _) -> t.isNotBlank() && a.isNotBlank() }
        if (all.isEmpty()) return emptyList()
        // The newest of it whole; the rest rotates a fixed few a day, deterministically,
        // so the same day always draws the same songs.
        val newest = all.takeLast(l.newest).reversed()
        val rest = all.dropLast(l.newest)
        val steady = if (rest.size <= l.each) rest else {
            val day = now / 86_400_000L
            // The start moves on by each songs a day, wrapping at the size. With 50 left and 20 a
            // day, day 19001 gives 380020 % 50 = 20, so songs 20 to 39 are taken.
            val from = ((day * l.each) % rest.size).toInt()
            (rest.drop(from) + rest.take(from)).take(l.each)
        }
        // Newest come first and steady after them, stamped a minute apart in that order.
        return (newest + steady).mapIndexed { i, (t, a, art) -> Curation.Pick(false, t, a, l.from, "", "", now - i * 60_000L, art) }
    }

    /** Strip the video marks from a title and, when the uploader is a label, take the
     *  artist from the title instead. Returns the song and the artist line. */
    fun clean(title: String, artist: String): Pair<String, String> {
        var t = title
        t = VIDEO.replace(t, "")
        // VIDEO matches only at the end, so this second pass reaches a mark exposed by the first,
        // as in "Song (Lyrics) [Official Video]".
        t = VIDEO.replace(t, "") // a title may carry two bracketed marks
        // FROM is not anchored, so a "(from ...)" part is removed wherever it stands.
        t = FROM.replace(t, "").trim()
        t = VIDEO_BARE.replace(t, "").trim()
        var a = artist
        if (LABEL.containsMatchIn(a)) {
            while (true) {
                // The separator is the first in list order that occurs after position 0, not the
                // earliest one in the title. For artist "X VEVO" and title "Band - Song", the
                // result is artist "Band" and song "Song". With no separator, the artist stays.
                val sep = SEPARATORS.take(3).firstNotNullOfOrNull { s -> t.indexOf(s).takeIf { it > 0 }?.let { i -> i to s } } ?: break
                a = t.substring(0, sep.first).trim()
                t = t.substring(sep.first + sep.second.length).trim()
                break // only the first separator splits the artist from the song
            }
        }
        // Drop the labels among the credits, unless that would leave none.
        a = a.split(", ").filter { !LABEL.containsMatchIn(it) }.takeIf { it.isNotEmpty() }?.joinToString(", ") ?: a
        // A title that starts with the first credited artist and a separator: keep only the song.
        val head = a.substringBefore(", ")
        // The match ignores case: artist "Band, Guest" with title "Band: Song" leaves "Song".
        SEPARATORS.firstOrNull { t.startsWith("$head$it", ignoreCase = true) }?.let { t = t.substring(head.length + it.length) }
        return t.trim() to a
    }

    /**
     * The lists function is called with the year and returns (query, wanted title text) pairs.
     */
    private class Curator(
        val from: String,
        val owner: String,
        val max: Int,
        val lists: (Int) -> List<Pair<String, String>>,
    )

    // The searches for each curator: the query, and the text the playlist title must contain.
    private fun tripleJLists(year: Int) = listOf(
        "triple j hitlist" to "new music hitlist",
        "triple j New Music Hitlist" to "new music hitlist",
    )

    /**
     * Because the pairs are tried in order, last year's list is used only when this year's search
     * yields no songs.
     */
    private fun rainbirdLists(year: Int) = listOf(
        "alexrainbirdMusic New Indie Music $year" to "new indie music $year",
        "alexrainbirdMusic New Indie Music ${year - 1}" to "new indie music ${year - 1}",
    )

    private fun indieFolkLists(year: Int) = listOf(
        "Indie Folk Radar New Indie Folk" to "indie folk radar",
        "Indie Folk Central indie folk radar" to "indie folk radar",
    )

    private fun brosaleighLists(year: Int) = listOf(
        "weekly brosaleigh" to "weekly brosaleigh",
        "Josaleigh Pollett weekly brosaleigh" to "weekly brosaleigh",
    )

    /**
     * newest is how many last entries are taken whole, and each is how many of the rest are drawn
     * per day.
     */
    private class Turn(val id: String, val from: String, val newest: Int, val each: Int)

    /** The songs of the first playlist found for this curator that yields any, as
     *  (title, artist, art), capped at the curator's max. */
    private fun songs(c: Curator, year: Int): List<Triple<String, String, String?>> {
        /**
         * One client serves every search and read for this curator.
         */
        val yt = InnerTube()
        for ((query, want) in c.lists(year)) {
            // A failed search, or one that returns nothing, moves on to the next pair.
            val page = runCatching { yt.searchItems(query, InnerTube.Kind.PLAYLIST, 10) }.getOrNull() ?: continue
            val i = page.firstOrNull { it.title.lowercase().contains(want) && it.subtitle.trim().lowercase().startsWith(c.owner) } ?: continue
            // A failed read gives an empty list, which leaves curated empty and moves on to the
            // next pair.
            val raw = runCatching { yt.tracks(i.id, 400) }.getOrElse { emptyList() }
            // Keep tracks of unknown length or between one and twelve minutes, before the cap.
            val curated = raw.filter { it.seconds == 0 || it.seconds in 60..720 }.mapNotNull { t ->
                val a = t.artists.joinToString(", ")
                // Spaces are removed before comparing with the owner. Such a track takes its
                // artist from before the first " - ", and a title without one, or starting with
                // it, is dropped.
                if (a.lowercase().replace(" ", "").startsWith(c.owner.replace(" ", "")) || a.isBlank()) {
                    // Credited to the curator or to no one: the title reads "Artist - Song".
                    val i = t.title.indexOf(" - ")
                    if (i <= 0) null else Triple(t.title.substring(i + 3).trim(), t.title.substring(0, i).trim(), t.art)
                } else Triple(t.title, a, t.art)
            }.filter { (title, artist, _) -> title.isNotBlank() && artist.isNotBlank() && !title.contains("compilation", true) && !title.contains("playlist", true) }
            // The cap applies after filtering, so up to max usable songs come back.
            if (curated.isNotEmpty()) return curated.take(c.max)
        }
        /**
         * If no pair yields songs, the curator contributes nothing.
         */
        return emptyList()
    }
}
