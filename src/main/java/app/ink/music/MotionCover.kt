package app.ink.music

import java.io.File
import java.net.URLEncoder
import java.util.Base64
import java.util.Locale
import org.json.JSONObject

/**
 * Apple Music editorial motion covers (looping videos), found through the
 * Apple Music catalog search with the anonymous bearer token that the
 * `music.apple.com` web player ships in its own `index.js`.
 */
object MotionCover {
    private const val CATALOG = "https://amp-api.music.apple.com/v1/catalog"

    // Desktop Safari, sent on every request.
    private const val AGENT =
        "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_15_7) AppleWebKit/605.1.15 " +
            "(KHTML, like Gecko) Version/18.0 Safari/605.1.15"

    init {
        // Lets HttpURLConnection send the Origin header the catalog expects.
        System.setProperty("sun.net.http.allowRestrictedHeaders", "true")
    }

    /** Where the cache file lives; nothing is loaded or saved while null. */
    @Volatile var dir: File? = null

    // Key -> (video-or-null, fetchedAt).
    private val known = HashMap<String, Pair<String?, Long>>()
    private var loaded = false

    // The token scraped from Apple's web player, trusted until [passUntil]
    // (less an hour) or until a 401/403 clears it. [nextTry] throttles the
    // re-derivation so a failing scrape isn't repeated on every call.
    @Volatile private var pass: String? = null
    @Volatile private var passUntil: Long = 0
    @Volatile private var nextTry: Long = 0

    // Bearers the catalog has answered 401 or 403 for.
    private val refused = HashSet<String>()

    /** The editorialVideo entries tried for an artist, in order of preference. */
    val artistShapes: List<String> =
        listOf("motionArtistSquare1x1", "motionArtistFullscreen16x9", "motionArtistWide16x9")

    // "artist / title" folded -> the album Apple files that song under, or null.
    private val records = HashMap<String, String?>()

    /**
     * The motion video URL for an album, or null when Apple files none.
     * A found URL is kept for good, a miss for a week.
     */
    @Synchronized
    fun of(artist: String, album: String): String? {
        if (artist.isBlank() || album.isBlank()) return null
        load()
        val key = Search.fold("$artist / $album")
        known[key]?.let { (url, at) ->
            if (url != null || System.currentTimeMillis() - at < 7L * 24 * 60 * 60 * 1000) return url
        }
        var asked: Result<String?> = Result.failure(IllegalStateException("no pass"))
        // A refused bearer clears the pass, so the next round derives a fresh one.
        for (attempt in 0 until 4) {
            val bearer = pass() ?: return null
            asked = runCatching { ask(artist, album, bearer) }
            if (bearer !in refused) break
        }
        if (asked.isFailure) return null
        val url = asked.getOrNull()
        known[key] = url to System.currentTimeMillis()
        save()
        return url
    }

    /** The motion video URL for an artist, cached like [of]. */
    @Synchronized
    fun ofArtist(artist: String): String? {
        if (artist.isBlank()) return null
        load()
        val key = "artist:" + Search.fold(artist)
        known[key]?.let { (url, at) ->
            if (url != null || System.currentTimeMillis() - at < 7L * 24 * 60 * 60 * 1000) return url
        }
        var asked: Result<String?> = Result.failure(IllegalStateException("no pass"))
        for (attempt in 0 until 4) {
            val bearer = pass() ?: return null
            asked = runCatching { askArtist(artist, bearer) }
            if (bearer !in refused) break
        }
        if (asked.isFailure) return null
        val url = asked.getOrNull()
        known[key] = url to System.currentTimeMillis()
        save()
        return url
    }

    private fun askArtist(artist: String, bearer: String): String? {
        val shop = Locale.getDefault().country.lowercase(Locale.ROOT).takeIf { it.length == 2 } ?: "us"
        val term = URLEncoder.encode(artist, "UTF-8")
        val hits = JSONObject(get("$CATALOG/$shop/search?term=$term&types=artists&limit=5&extend=editorialVideo", bearer))
            .optJSONObject("results")
            ?.optJSONObject("artists")
            ?.optJSONArray("data")
            ?: return null
        val a = Search.fold(artist)
        for (i in 0 until hits.length()) {
            val at = hits.optJSONObject(i)?.optJSONObject("attributes") ?: continue
            if (Search.fold(at.optString("name")) == a) {
                val v = at.optJSONObject("editorialVideo") ?: return null
                return artistShapes.firstNotNullOfOrNull { shape ->
                    v.optJSONObject(shape)?.optString("video")?.takeIf { u -> u.startsWith("http") }
                }
            }
        }
        return null
    }

    /**
     * The motion video URL for the album a song is filed under: the song is
     * looked up once to find its album, then [of] is asked for that album.
     */
    fun ofSong(artist: String, title: String): String? {
        if (artist.isBlank() || title.isBlank()) return null
        val key = Search.fold("$artist / $title")
        if (synchronized(this) { key in records }) {
            return synchronized(this) { records[key] }?.let { of(artist, it) }
        }
        val bearer = synchronized(this) { pass() } ?: return null
        val found = synchronized(this) { runCatching { record(artist, title, bearer) } }.getOrElse { return null }
        synchronized(this) { records[key] = found }
        val album = found ?: return null
        return of(artist, album)
    }

    private fun record(artist: String, title: String, bearer: String): String? {
        val shop = Locale.getDefault().country.lowercase(Locale.ROOT).takeIf { it.length == 2 } ?: "us"
        val term = URLEncoder.encode("$artist $title", "UTF-8")
        val hits = JSONObject(get("$CATALOG/$shop/search?term=$term&types=songs&limit=10", bearer))
            .optJSONObject("results")
            ?.optJSONObject("songs")
            ?.optJSONArray("data")
            ?: return null
        val a = Search.fold(artist)
        val t = Search.fold(cut(title))
        for (i in 0 until hits.length()) {
            val at = hits.optJSONObject(i)?.optJSONObject("attributes") ?: continue
            val theirArtist = Search.fold(at.optString("artistName"))
            if (theirArtist == a || theirArtist.startsWith("$a ") || a.startsWith("$theirArtist ")) {
                val theirs = Search.fold(cut(at.optString("name")))
                if (theirs == t || theirs.startsWith("$t ") || t.startsWith("$theirs ")) {
                    return at.optString("albumName").takeIf { !it.isBlank() }
                }
            }
        }
        return null
    }

    private fun ask(artist: String, album: String, bearer: String): String? {
        val shop = Locale.getDefault().country.lowercase(Locale.ROOT).takeIf { it.length == 2 } ?: "us"
        val term = URLEncoder.encode("$artist $album", "UTF-8")
        val text = get("$CATALOG/$shop/search?term=$term&types=albums&limit=10&extend=editorialVideo", bearer)
        val hits = JSONObject(text)
            .optJSONObject("results")
            ?.optJSONObject("albums")
            ?.optJSONArray("data")
            ?: return null
        val a = Search.fold(artist)
        val r = Search.fold(cut(album))
        for (i in 0 until hits.length()) {
            val at = hits.optJSONObject(i)?.optJSONObject("attributes") ?: continue
            val theirArtist = Search.fold(at.optString("artistName"))
            if (theirArtist == a || theirArtist.startsWith("$a ") || a.startsWith("$theirArtist ")) {
                if (Search.fold(cut(at.optString("name"))) == r) {
                    val v = at.optJSONObject("editorialVideo")
                    if (v != null) {
                        return listOf("motionDetailSquare", "motionSquareVideo1x1").firstNotNullOfOrNull { shape ->
                            v.optJSONObject(shape)?.optString("video")?.takeIf { u -> u.startsWith("http") }
                        }
                    }
                }
            }
        }
        return null
    }

    // Drops bracketed parts and anything after " - " (editions, remasters).
    private fun cut(name: String): String =
        Regex("""\s*[(\[][^)\]]*[)\]]""").replace(name, "").substringBefore(" - ").trim()

    /**
     * The bearer token, scraped from the web player's scripts when the cached
     * one is missing or within an hour of expiry. Tokens marked for the web
     * player are preferred.
     */
    private fun pass(): String? {
        val now = System.currentTimeMillis()
        pass?.let { if (now < passUntil - 60L * 60 * 1000) return it }
        if (now < nextTry) return null
        nextTry = now + 30L * 60 * 1000
        val page = runCatching { get("https://music.apple.com/us/browse", null) }.getOrNull() ?: return null
        val scripts = Regex("""/assets/index(?:-legacy)?[~-][A-Za-z0-9_-]+\.js""")
            .findAll(page)
            .map { it.value }
            .distinct()
        for (path in scripts) {
            val js = runCatching { get("https://music.apple.com$path", null) }.getOrNull() ?: continue
            // (token, expiry in ms, made for the web player)
            val found = Regex("""ey[A-Za-z0-9_-]+\.ey[A-Za-z0-9_-]+\.[A-Za-z0-9_-]+""")
                .findAll(js)
                .map { it.value }
                .distinct()
                .mapNotNull { jwt ->
                    runCatching {
                        val parts = jwt.split(".")
                        val head = String(Base64.getUrlDecoder().decode(parts[0]), Charsets.UTF_8)
                        val body = String(Base64.getUrlDecoder().decode(parts[1]), Charsets.UTF_8)
                        Regex("\"exp\"\\s*:\\s*(\\d+)").find(body)?.groupValues?.get(1)?.let {
                            val exp = it.toLong() * 1000
                            Triple(jwt, exp, "WebPlayKid" in head || "AMPWebPlay" in body)
                        }
                    }.getOrNull()
                }
                .filter { it.second > now && it.first !in refused }
                .toList()
            val best = found.firstOrNull { it.third } ?: found.firstOrNull() ?: continue
            pass = best.first
            passUntil = best.second
            return best.first
        }
        return null
    }

    private fun get(url: String, bearer: String?): String {
        val h = mutableMapOf("User-Agent" to AGENT)
        if (bearer != null) {
            h["Authorization"] = "Bearer $bearer"
            h["Origin"] = "https://music.apple.com"
            h["Referer"] = "https://music.apple.com/"
        }
        val r = http(url, headers = h, connectTimeout = 8000, readTimeout = 12000)
        val code = r.code
        if ((code == 401 || code == 403) && bearer != null) {
            refused.add(bearer)
            pass = null
            passUntil = 0
            nextTry = 0
        }
        if (code >= 400) error("http $code")
        return r.text
    }

    private fun load() {
        if (loaded) return
        loaded = true
        dir?.let {
            val f = File(it, "motion-covers.json")
            runCatching {
                val o = JSONObject(f.readText())
                o.keys().forEach { k ->
                    val e = o.getJSONObject(k)
                    known[k] = e.optString("url").ifEmpty { null } to e.optLong("at")
                }
            }
        }
    }

    private fun save() {
        dir?.let {
            val f = File(it, "motion-covers.json")
            runCatching {
                val o = JSONObject()
                known.forEach { (k, v) ->
                    o.put(k, JSONObject().put("url", v.first ?: "").put("at", v.second))
                }
                f.writeText(o.toString())
            }
        }
    }
}
