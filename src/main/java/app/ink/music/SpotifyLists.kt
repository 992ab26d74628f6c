/*
 * Collects songs from a fixed set of Spotify playlists into one merged list of Curation.Pick
 * entries. picks runs read, which fetches each playlist, gets it as one list of picks, and merges
 * the lists by taking them in turns. Ordinary playlists come from the embed page by way of list
 * and get. Turn playlists come whole from whole, which chooses between the site's copy, the reader
 * hook and the embed page. The reader and readWhole hooks are shared volatile state that callers
 * may set at any time.
 */
package app.ink.music

import org.json.JSONObject

// songs from a fixed set of Spotify playlists, read off each playlist's public embed page
// (or, for whole lists, off the site's copy or a supplied reader)
object SpotifyLists {
    // where a pick came from
    const val EDITORS = "editors' picks"
    const val INK = "ink curated"

    /**
     * max caps how many songs a list gives per read; turn marks a list whose whole contents are
     * rotated daily instead of cut at the top
     */
    class Playlist(
        val id: String,
        val from: String,
        val max: Int,
        val turn: Boolean = false,
    )
    /**
     * the order here sets the merge order, so on a duplicate the pick from the earlier list
     * survives
     */
    val ALL = listOf(
        Playlist("37i9dQZF1DWWjGdmeTyeJ6", EDITORS, 25),
        Playlist("37i9dQZF1DXdwmD5Q7Gxah", EDITORS, 25),
        Playlist("37i9dQZF1DWWBHeXOYZf74", EDITORS, 25),
        Playlist("37i9dQZF1DWWEcRhUVtL8n", EDITORS, 25),
        Playlist("37i9dQZF1DXdbXrPNafg9d", EDITORS, 25),
        Playlist("5359l8Co8qztllR0Mxk4Zv", "the line of best fit", 40),
        Playlist("29J24iEHulf3BGk7yzwGIH", "diy", 50),
        Playlist("5k1KNpY2RJjt3UmY8EapvQ", INK, 10),
        Playlist("60qW3dUqraghlWMN0Saqh5", INK, 20, true),
    )

    // optional source for a whole playlist, as (title, artist) pairs
    @Volatile
    var reader: ((String) -> List<Pair<String, String>>)? = null

    // told about a whole list once the reader has given one
    @Volatile
    var readWhole: ((String, List<Pair<String, String>>) -> Unit)? = null

    // reads every list; if nothing came back, waits a little and tries once more
    fun picks(now: Long, log: (String) -> Unit = {}): List<Curation.Pick> {
        val first = read(now, log)
        if (first.isNotEmpty()) return first
        // blocks the calling thread for five seconds before the single retry
        Thread.sleep(5000)
        return read(now, log)
    }

    private fun read(now: Long, log: (String) -> Unit): List<Curation.Pick> {
        // a list that fails is logged and counts as empty
        val each = ALL.map { l ->
            runCatching {
                if (!l.turn) {
                    list(l.id, l.from, l.max, now)
                } else {
                    // turn lists: songs seen within the past week first, then a slice that moves once a day
                    val p = whole(l.id, l.from, now)
                    // a week in milliseconds; at is 0 when no seen time is known, so reader and
                    // embed-page songs never count as recent
                    val (recent, rest) = p.partition { it.at > 0 && now - it.at < 604_800_000L }
                    val turn = if (rest.size <= l.max) {
                        rest
                    } else {
                        // a day in milliseconds, so the start moves by max songs each day, e.g.
                        // day 20000, max 20, 150 songs gives (400000 % 150) = 100, so the slice
                        // starts at song 100
                        val off = ((now / 86_400_000L * l.max) % rest.size).toInt()
                        rest.drop(off) + rest.take(off)
                    }
                    (recent + turn).take(maxOf(l.max, minOf(recent.size, l.max * 2)))
                        .map { it.copy(at = now) }
                }
            }.onFailure { log("spotify ${l.id}: $it") }.getOrDefault(emptyList())
        }
        val n = each.maxOfOrNull { it.size } ?: 0
        // interleave, so no single list crowds the shelf
        val merged = (0 until n).flatMap { i -> each.mapNotNull { it.getOrNull(i) } }
            .distinctBy { Curation.key(it) }
        log("spotify: ${merged.size} songs from ${each.count { it.isNotEmpty() }} lists")
        return merged
    }

    fun whole(id: String, from: String, now: Long): List<Curation.Pick> {
        // the reader's copy counts only if it has more than a hundred usable songs
        val direct = runCatching { reader?.invoke(id) }.getOrNull()?.filter { it.first.isNotBlank() && it.second.isNotBlank() }?.takeIf { it.size > 100 }
        // the hook hears about the reader's list even when the site's copy is used below, and any
        // failure inside it is ignored
        if (direct != null) runCatching { readWhole?.invoke(id, direct) }
        // the site's copy wins unless it is clearly shorter than the reader's; the embed page is the last resort
        val site = runCatching { fromSite(id, from) }.getOrNull()
        // e.g. reader 200 songs, site 185 passes (185 >= 180) while site 170 falls back to the
        // reader
        if (site != null && (direct == null || site.size >= direct.size * 0.9)) return site
        return direct?.map { (t, a) ->
            val clean = Regex("\\s+-\\s+(From|Remaster).*$", RegexOption.IGNORE_CASE).replace(t, "")
            Curation.Pick(false, clean, a, from, "", "", 0L, null)
        } ?: list(id, from, 500, 0)
    }

    // the whole list as the site keeps it; art is kept only when it is a web address
    private fun fromSite(id: String, from: String): List<Curation.Pick> {
        val r = http("https://songsite.example/lists/$id.json", connectTimeout = 8000, readTimeout = 15000)
        // throwing here and below makes whole fall back to the reader or the embed page
        if (r.code != 200) throw IllegalStateException("site ${r.code}")
        val a = org.json.JSONObject(r.text).getJSONArray("songs")
        val picks = (0 until a.length()).map { a.getJSONObject(it) }.map { o ->
            val t = Regex("\\s+-\\s+(From|Remaster).*$", RegexOption.IGNORE_CASE)
                .replace(o.optString("t"), "")
            // a missing seen field reads as 0, so that song is not treated as recent
            Curation.Pick(false, t, o.optString("a"), from, "", "", o.optLong("seen"),
                o.optString("art").takeIf { it.startsWith("http") })
        }.filter { it.title.isNotBlank() && it.artist.isNotBlank() }
        if (picks.isEmpty()) throw IllegalStateException("site: none")
        return picks
    }

    fun list(id: String, from: String, max: Int, now: Long): List<Curation.Pick> {
        // a second failure propagates to the caller
        val text = runCatching { get(id) }.getOrElse { get(id) } // one retry on failure
        // the page carries its data as JSON inside this script tag; the !! throws when it is
        // absent, which read logs as a failed list
        val json = Regex("<script id=\"__NEXT_DATA__\" type=\"application/json\">(.*?)</script>",
            RegexOption.DOT_MATCHES_ALL).find(text)!!.groupValues[1]
        val tracks = JSONObject(json)
            .getJSONObject("props").getJSONObject("pageProps")
            .getJSONObject("state").getJSONObject("data")
            .getJSONObject("entity").getJSONArray("trackList")
        // max cuts before blank songs are filtered, so fewer than max may come back
        return (0 until minOf(tracks.length(), max)).map { tracks.getJSONObject(it) }
            .map {
                val artist = it.optString("subtitle")
                    .replace('\u00A0', ' ')
                    .split(",").map { s -> s.trim() }.filter { s -> s.isNotEmpty() }
                    .joinToString(", ")
                Curation.Pick(false, Regex("\\s+-\\s+(From|Remaster).*$", RegexOption.IGNORE_CASE)
                    .replace(it.optString("title"), ""), artist, from, "", "", now, null)
            }
            .filter { it.title.isNotBlank() && it.artist.isNotBlank() }
    }

    private fun get(id: String): String {
        val r = http("https://open.spotify.com/embed/playlist/$id", "GET",
            mapOf("User-Agent" to
                "Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/130.0 Safari/537.36",
                "Accept-Language" to "en"),
            null, 8000, 15000)
        // any status below 400 is accepted and its body returned
        if (r.code >= 400) throw IllegalStateException("spotify answered ${r.code}")
        return r.text
    }
}
