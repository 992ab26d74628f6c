/*
 * Looks up shows in a public directory, parses their RSS feeds into Show and Episode values, and
 * keeps them under dir as one JSON file per feed, plus following.json and places.json. fetch hands
 * each parsed feed to keep, which fills three in-memory maps and the file. kept, episode and idOf
 * read the maps first and fall back to the files, never the network. Follows and places are reread
 * from disk on each call, and syncPart and takeSync exchange them with a peer. With dir null,
 * nothing touches disk and those calls return empty, null or false.
 */
package app.ink.music

import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/**
 * Podcasts: find shows in the public iTunes directory, follow their feeds, keep shows
 * and episodes on disk, and remember where each episode was left off. Follows and
 * places form a section that other devices can sync.
 */
object Podcasts {
    /** Where shows, follows and places are kept on this device. */
    @Volatile var dir: File? = null
    /**
     * The three maps below are only read or changed inside guard.run, as are the show, follow and
     * place writes.
     */
    private val guard = Guard()

    /** A show, found in a directory or kept from its feed. */
    data class Show(
        val feed: String,
        val title: String,
        val author: String = "",
        val art: String? = null,
        val about: String = "",
        val link: String = "",
    ) { val id get() = "e:" + hash(feed) }

    /** An episode of a show. */
    data class Episode(
        val id: String,                 // "e" + the first 14 hex digits of the hash of feed + "\n" + guid
        val feed: String,               // the show's feed url
        val title: String,
        val url: String,                // the enclosure - the audio's public address
        val mime: String = "",          // enclosure type, "audio/mpeg"
        val length: Long = 0,           // duration in ms, 0 if absent
        val published: Long = 0,        // publication time (pubDate), 0 if absent
        val notes: String = "",         // plain-text show notes (HTML already stripped)
        val art: String? = null,        // the episode's own artwork, if any
    )

    // shows with their episodes keyed by feed; episodes keyed by id, enough to look one
    // up from a tap, a share, or a queued item after a restart.
    private val cache = HashMap<String, Pair<Show, List<Episode>>>()
    /**
     * Every path that fills cache also fills this map and byUrl for each of that show's episodes,
     * so the three stay in step.
     */
    private val episodes = HashMap<String, Pair<Show, Episode>>()
    private val byUrl = HashMap<String, String>()   // enclosure url -> episode id

    // ---- discovery: the public directory (iTunes search; keyless) ------------------

    /** Find shows by name. */
    fun search(term: String): List<Show> = runCatching {
        /**
         * Any failure, network or malformed reply, yields an empty list instead of an exception.
         */
        val q = urlEncode(term.trim())
        val arr = JSONObject(get("https://itunes.apple.com/search?media=podcast&entity=podcast&limit=30&term=$q"))
            .optJSONArray("results") ?: JSONArray()
        (0 until arr.length()).mapNotNull { show(arr.optJSONObject(it)) }
    }.getOrDefault(emptyList())

    /** The top of the chart for a country (iTunes podcast rss). */
    fun top(country: String = "us", n: Int = 30): List<Show> = runCatching {
        // These returns leave top itself, since runCatching is inline; a reply without feed or
        // entry gives an empty list.
        val feed = JSONObject(get("https://itunes.apple.com/$country/rss/toppodcasts/limit=$n/json"))
            .optJSONObject("feed") ?: return emptyList()
        val entries = feed.optJSONArray("entry") ?: return emptyList()
        val ids = (0 until entries.length()).mapNotNull {
            entries.optJSONObject(it)?.optJSONObject("id")?.optJSONObject("attributes")
                ?.optString("im:id")?.takeIf { v -> v.isNotEmpty() }
        }
        // the chart has titles but not feed urls; one lookup resolves them all
        val arr = JSONObject(get("https://itunes.apple.com/lookup?id=" + ids.joinToString(",")))
            .optJSONArray("results") ?: JSONArray()
        // Results are keyed by collectionId as text to match the chart ids; a result lacking it
        // gets the key "0".
        val by = (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }
            .associateBy { it.optLong("collectionId").toString() }
        // Mapping over ids restores chart order; ids with no result or no usable feed fall out.
        ids.mapNotNull { by[it]?.let(::show) }
    }.getOrDefault(emptyList())

    private fun show(o: JSONObject?): Show? {
        if (o == null) return null
        // Entries whose feed URL doesn't start with http give null and are dropped by callers.
        val feed = o.optString("feedUrl").takeIf { it.startsWith("http") } ?: return null
        // The title falls back to trackName, the art from the 600 to the 100 image; art stays null
        // when both are empty.
        return Show(
            feed = feed,
            title = o.optString("collectionName").ifEmpty { o.optString("trackName") },
            author = o.optString("artistName"),
            art = o.optString("artworkUrl600").ifEmpty { o.optString("artworkUrl100") }.takeIf { it.isNotEmpty() },
        )
    }

    // ---- the feed ------------------------------------------------------------------

    /** Fetch a feed: the show and its episodes, newest first, remembered. */
    fun fetch(feed: String): Pair<Show, List<Episode>>? = runCatching {
        // bytes throws on a non-2xx reply and runCatching catches it and any parse failure, so
        // fetch returns null rather than throwing.
        val root = Xml.parse(bytes(feed).decodeToString())
        // The channel is the root itself or the first element all("channel") yields; without one
        // there is no show.
        val ch = if (root.tag == "channel") root else root.all("channel").firstOrNull() ?: return null
        val artUrl = ch.children.firstOrNull { it.name == "image" && it.attr("href").isNotEmpty() }?.attr("href")
            ?: ch.child("image")?.child("url")?.text?.trim()
        val show = Show(
            feed, text(ch, "title"), text(ch, "author").ifEmpty { text(ch, "owner") },
            artUrl, plain(text(ch, "summary").ifEmpty { text(ch, "description") }), text(ch, "link"),
        )
        // Items without an enclosure, or whose url doesn't start with http, are skipped.
        val eps = ch.all("item").mapNotNull { item ->
            val enc = item.child("enclosure") ?: return@mapNotNull null
            val url = enc.attr("url").takeIf { it.startsWith("http") } ?: return@mapNotNull null
            // The id hashes feed, a newline and guid, with the enclosure url used when guid is
            // missing, so an item keeps its id across fetches while its guid holds.
            val guid = text(item, "guid").ifEmpty { url }
            // Notes prefer encoded, then description, then summary; sorting by published puts
            // undated episodes, at 0, last.
            Episode(
                "e" + hash(feed + "\n" + guid).take(14), feed, text(item, "title"), url,
                enc.attr("type"), duration(text(item, "duration")), date(text(item, "pubDate")),
                plain(text(item, "encoded").ifEmpty { text(item, "description") }.ifEmpty { text(item, "summary") }),
                item.child("image")?.attr("href")?.takeIf { it.isNotEmpty() },
            )
        }.sortedByDescending { it.published }
        keep(show, eps)
        show to eps
    }.getOrNull()

    /** A remembered show and its episodes - from memory or disk, no network. */
    fun kept(feed: String): Pair<Show, List<Episode>>? = guard.run {
        // A feed already in cache is never reread from its file.
        cache[feed]?.let { return@run it }
        // The name is the feed URL's hash, the same one keep writes, so each feed has one file.
        val f = File(dir ?: return@run null, "shows/${hash(feed)}.json")
        if (!f.isFile) return@run null
        runCatching {
            val o = JSONObject(readText(f))
            val s = showOf(o.getJSONObject("show"))
            val arr = o.getJSONArray("episodes")
            // Kept episodes don't store their feed; the requested feed is supplied to each.
            val eps = (0 until arr.length()).map { episodeOf(arr.getJSONObject(it), feed) }
            (s to eps).also {
                cache[feed] = it
                eps.forEach { e -> episodes[e.id] = s to e; byUrl[e.url] = e.id }
            }
        }.getOrNull()
    }

    /**
     * Memory holds every episode, the file only the first 300, which are the newest because fetch
     * sorted them.
     */
    private fun keep(show: Show, eps: List<Episode>) {
        guard.run {
            cache[show.feed] = show to eps
            for (e in eps) { episodes[e.id] = show to e; byUrl[e.url] = e.id }
            val root = dir ?: return@run
            write(File(root, "shows/${hash(show.feed)}.json"), JSONObject()
                .put("show", showJson(show))
                .put("episodes", JSONArray(eps.take(300).map(::episodeJson))).toString())
        }
    }

    /** The episode an id names, whether or not its show was fetched this session. */
    fun episode(id: String): Pair<Show, Episode>? = guard.run {
        episodes[id]?.let { return@run it }
        // shows kept on disk bring their episodes back
        dir?.let { root ->
            File(root, "shows").listFiles()?.forEach { f ->
                runCatching {
                    val o = JSONObject(readText(f))
                    val s = showOf(o.getJSONObject("show"))
                    // Shows already in cache are skipped so this session's data isn't replaced by
                    // the disk copy; each unreadable file is passed over alone.
                    if (!cache.containsKey(s.feed)) {
                        val arr = o.getJSONArray("episodes")
                        val eps = (0 until arr.length()).map { i -> episodeOf(arr.getJSONObject(i), s.feed) }
                        cache[s.feed] = s to eps
                        eps.forEach { e -> episodes[e.id] = s to e; byUrl[e.url] = e.id }
                    }
                }
            }
        }
        episodes[id]
    }

    /** The episode a public address names, if we have seen it. */
    fun idOf(url: String): String? = guard.run {
        // On a miss, episode is called so shows kept on disk can fill byUrl, then the map is
        // checked again; episode's result is discarded.
        byUrl[url] ?: run { episode(""); byUrl[url] }
    }

    // ---- subscriptions -------------------------------------------------------------

    fun following(): List<Show> = runCatching {
        val root = dir ?: return emptyList()
        val arr = JSONArray(readText(File(root, "following.json")))
        (0 until arr.length()).map { showOf(arr.getJSONObject(it)) }
    }.getOrDefault(emptyList())

    fun follows(feed: String) = following().any { it.feed == feed }

    fun follow(show: Show, on: Boolean) {
        guard.run {
            val root = dir ?: return@run
            // Removing the show first means following never duplicates it, and following again
            // moves it to the front.
            val cur = following().filterNot { it.feed == show.feed }
            val next = if (on) listOf(show) + cur else cur
            // Rewriting the file changes its modification time, which syncPart sends as
            // followingAt.
            write(File(root, "following.json"), JSONArray(next.map(::showJson)).toString())
        }
    }

    /** Recent, unfinished episodes across followed shows: at most two per show, newest first. */
    fun fresh(days: Int = 14, n: Int = 20): List<Pair<Show, Episode>> {
        // The multiply is in Long; 14 days gives a cutoff 1,209,600,000 ms before now.
        val cutoff = nowMs() - days * 86_400_000L
        val places = places()
        // Only shows kept in memory or on disk count, as kept never fetches; an episode without a
        // place counts as 0 and stays, a negative one is finished and drops out.
        return following().flatMap { s ->
            (kept(s.feed)?.let { (sh, eps) ->
                eps.filter { it.published > cutoff }.map { sh to it }
            } ?: emptyList())
                .filter { (places[it.second.id]?.first ?: 0L) >= 0L }   // not finished
                .sortedByDescending { it.second.published }
                .take(2)
        }.sortedByDescending { it.second.published }.take(n)
    }

    /** Refresh every followed show that is stale. */
    fun refresh(older: Long = 3_600_000L) {
        val root = dir ?: return
        following().forEach { s ->
            val f = File(root, "shows/${hash(s.feed)}.json")
            // Skipped when the file exists and was written within older ms, one hour by default; a
            // missing file always triggers a fetch.
            if (f.isFile && nowMs() - f.lastModified() <= older) return@forEach
            // Fetches run one after another; a failed one returns null and leaves the old file as
            // it was.
            fetch(s.feed)
        }
    }

    // ---- episode places ------------------------------------------------------------
    // Arrays [position ms, changed at]; on sync the later change wins.

    /** Every known episode place: id to (position ms, changed at). */
    fun places(): Map<String, Pair<Long, Long>> = guard.run {
        // Each entry is [position, changed at]; a missing time reads 0, and an unreadable file
        // gives an empty map.
        runCatching {
            val root = dir ?: return@run emptyMap()
            val o = JSONObject(readText(File(root, "places.json")))
            o.keys().asSequence().associateWith {
                val a = o.getJSONArray(it)
                a.getLong(0) to a.optLong(1)
            }
        }.getOrDefault(emptyMap())
    }

    /**
     * Unknown episodes read 0; finished ones return their negative value.
     */
    fun place(id: String): Long = places()[id]?.first ?: 0L

    /** Record a place; a negative [ms] marks the episode finished. Bounded at 1000
     *  episodes: the least recently changed places are dropped. */
    fun setPlace(id: String, ms: Long) {
        guard.run {
            val root = dir ?: return@run
            val o = runCatching { JSONObject(readText(File(root, "places.json"))) }.getOrDefault(JSONObject())
            // The stamp is taken now, so the entry just set is the newest and survives the trim.
            o.put(id, JSONArray().put(ms).put(nowMs()))
            // With 1001 entries, keys sort by change time, oldest first, and the first length -
            // 1000, here one, are removed.
            if (o.length() > 1000) {
                val drop = o.keys().asSequence().toList().sortedBy { o.getJSONArray(it).optLong(1) }
                    .take(o.length() - 1000)
                for (k in drop) o.remove(k)
            }
            write(File(root, "places.json"), o.toString())
        }
    }

    /** The sync section: the following list with its time, and the places. */
    fun syncPart(): JSONObject? {
        val root = dir ?: return null
        val f = File(root, "following.json")
        val places = runCatching { JSONObject(readText(File(root, "places.json"))) }
            .getOrDefault(JSONObject())
        // followingAt is the file's modification time, which takeSync compares with its own.
        return JSONObject().put("following", if (f.isFile) JSONArray(readText(f)) else JSONArray())
            .put("followingAt", if (f.isFile) f.lastModified() else 0L)
            .put("places", places)
    }

    /** Fold a peer's section in: the newer following set wins; places merge by change time. */
    fun takeSync(o: JSONObject): Boolean = guard.run {
        val root = dir ?: return@run false
        var changed = false
        val f = File(root, "following.json")
        val theirsAt = o.optLong("followingAt")
        val theirs = o.optJSONArray("following")
        // The peer's list replaces ours only when strictly newer and different in text, so an echo
        // of the same list isn't a change.
        if (theirs != null && theirsAt > (if (f.isFile) f.lastModified() else 0L) && !f.takeIf { it.isFile }?.let { readText(it) }.equals(theirs.toString())) {
            // Copying the peer's time onto the file gives both sides the same followingAt, so the
            // list won't return as newer.
            write(f, theirs.toString()); f.setLastModified(theirsAt); changed = true
        }
        val mine = runCatching { JSONObject(readText(File(root, "places.json"))) }.getOrDefault(JSONObject())
        val sp = o.optJSONObject("places")
        sp?.keys()?.forEach { id ->
            val t = sp.optJSONArray(id) ?: return@forEach
            val at = t.optLong(1)
            // A peer place wins only with a strictly later time; a tie keeps ours, and an entry
            // without a time never wins.
            if (at > (mine.optJSONArray(id)?.optLong(1) ?: 0L)) { mine.put(id, t); changed = true }
        }
        // The returned flag covers both the list and the places.
        if (changed) write(File(root, "places.json"), mine.toString())
        changed
    }

    // ---- playback: skip silence, speed ---------------------------------------------

    var skipSilence: Boolean
        get() = runCatching { File(dir!!, "skip-silence").exists() }.getOrDefault(false)
        set(v) { dir?.let { val f = File(it, "skip-silence"); if (v) write(f, "on") else f.delete() } }

    /**
     * Stored as given but read back clamped, so 4 reads as 3; a missing or unparsable file reads
     * 1.
     */
    var speed: Float
        get() = runCatching { readText(File(dir!!, "speed")).trim().toFloat() }.getOrDefault(1f).coerceIn(0.5f, 3f)
        set(v) { dir?.let { write(File(it, "speed"), v.toString()) } }

    // ---- small parts ---------------------------------------------------------------

    private fun write(f: File, text: String) {
        f.parentFile?.mkdirs()
        // The text goes to a sibling .new file first, which Keep.replace then gets with the
        // target.
        val t = File(f.path + ".new"); writeText(t, text); Keep.replace(t, f)
    }
    fun hash(s: String) = sha1(s.encodeToByteArray()).hex()
    /**
     * A null art is saved as "", which showOf turns back into null.
     */
    private fun showJson(s: Show) = JSONObject().put("feed", s.feed).put("title", s.title)
        .put("author", s.author).put("art", s.art ?: "").put("about", s.about).put("link", s.link)
    private fun showOf(o: JSONObject) = Show(
        o.getString("feed"), o.optString("title"), o.optString("author"),
        o.optString("art").takeIf { it.isNotEmpty() }, o.optString("about"), o.optString("link"),
    )
    private fun episodeJson(e: Episode) = JSONObject().put("id", e.id).put("title", e.title).put("url", e.url)
        .put("mime", e.mime).put("length", e.length).put("published", e.published)
        .put("notes", e.notes).put("art", e.art ?: "")
    private fun episodeOf(o: JSONObject, feed: String) = Episode(
        o.getString("id"), feed, o.optString("title"), o.getString("url"), o.optString("mime"),
        o.optLong("length"), o.optLong("published"), o.optString("notes"),
        o.optString("art").takeIf { it.isNotEmpty() },
    )
    /**
     * Yields "" when the child or its text is missing, so callers chain ifEmpty fallbacks.
     */
    private fun text(e: Xml, name: String) = e.child(name)?.text?.trim().orEmpty()

    /** "1:23:45" -> ms; "45:30" -> ms; "2700" -> ms (seconds). Garbage in, 0 out. */
    private fun duration(s: String): Long {
        if (s.isEmpty()) return 0
        // A part that isn't a number returns 0 from duration at once, via the non-local return in
        // map.
        val parts = s.split(':').map { it.trim().toDoubleOrNull() ?: return 0 }
        // "1:23:45" gives ((1*60)+23)*60+45 = 5025 s, "45:30" 2730 s, "2700" 2700 s; 5025 s
        // becomes 5,025,000 ms below.
        val secs = parts.fold(0.0) { acc, p -> acc * 60 + p }
        return (secs * 1000).toLong()
    }

    /** An RFC 1123 or ISO 8601 date to a time; 0 if neither parses. */
    private fun date(s: String): Long = rfc1123(s) ?: iso8601(s) ?: 0L

    /** HTML show notes to plain text: real paragraph breaks, the tags gone. */
    fun plain(html: String): String {
        // "<p>Hi&amp;bye</p><ul><li>One</li></ul>" becomes "Hi&bye", a blank line, then "· One".
        var t = html.replace(Regex("(?i)<br\\s*/?>|</p>|</li>|</h\\d>"), "\n")
            .replace(Regex("(?i)<li[^>]*>"), "\n· ")
            .replace(Regex("<[^>]+>"), "")
        // Numeric entities go through codePoint; digits that don't parse as an Int vanish.
        t = t.replace("&nbsp;", " ").replace("&lt;", "<").replace("&gt;", ">")
            .replace("&quot;", "\"").replace("&#39;", "'").replace("&apos;", "'")
            .replace(Regex("&#(\\d+);")) { it.groupValues[1].toIntOrNull()?.codePoint() ?: "" }
            .replace(Regex("&#x([0-9a-fA-F]+);")) { it.groupValues[1].toIntOrNull(16)?.codePoint() ?: "" }
            .replace("&amp;", "&")
        // Lines are trimmed with inner whitespace collapsed, then three or more newlines shrink to
        // one blank line.
        return t.lines().map { it.trim().replace(Regex("\\s+"), " ") }.joinToString("\n")
            .replace(Regex("\n{3,}"), "\n\n").trim()
    }

    private fun get(url: String): String = bytes(url).decodeToString()
    private fun bytes(url: String): ByteArray {
        val r = http(
            url,
            headers = mapOf("User-Agent" to "ink music/0.1 (+https://podcasts.example; contact@podcasts.example)"),
            connectTimeout = 10_000, readTimeout = 20_000, maxHops = 5,
        )
        // A 3xx here means the redirect limit was hit; check throws IllegalStateException, which
        // callers' runCatching turn into empty or null.
        check(r.code !in 300..399) { "too many redirects: $url" }
        check(r.code in 200..299) { "${r.code} $url" }
        return r.body
    }
}
