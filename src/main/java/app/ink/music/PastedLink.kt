/*
 * Recognises a pasted music-service URL and turns it into a Found for the song or record it names.
 * isLink screens the query first. read then trims it and picks one reader by host substring; each
 * reader fetches a page or a public JSON API through http and pulls out the title, artist and
 * length. A reader returns null as soon as a required field is empty, and read turns any thrown
 * exception into null, so callers only ever get a Found or null.
 */
package app.ink.music

import org.json.JSONArray
import org.json.JSONObject

/**
 * A link pasted into the search box, read into the song or record it names
 * on Spotify, Apple Music, Deezer or YouTube.
 */
object PastedLink {
    /**
     * Default User-Agent for read; it is sent only with the Spotify embed fetch and the Deezer
     * short-link fetch.
     */
    const val BROWSER =
        "Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/537.36 (KHTML, like Gecko) " +
            "Chrome/130.0 Safari/537.36"

    enum class Kind { SONG, RECORD }

    /** What the link names. [tubeId] is set only for YouTube links, which
     *  leave [title] and [artist] empty. */
    data class Found(
        val kind: Kind,
        val title: String,
        val artist: String,
        val seconds: Long = 0,
        val tubeId: String? = null,
        val service: String,
    )

    /**
     * Both tests must pass: the whole string is one http(s) URL, allowing only surrounding
     * whitespace, and a listed host appears anywhere in it.
     */
    fun isLink(q: String): Boolean {
        // a single URL with no spaces in it, on a service we can read
        if (!Regex("^\\s*https?://\\S+\\s*$").matches(q)) return false
        return listOf(
            "spotify.com", "music.apple.com", "deezer.com", "deezer.page.link",
            "youtube.com", "youtu.be",
        ).any { q.contains(it) }
    }

    /** Read the link; [agent] is the User-Agent sent to the services that
     *  check it. Any failure gives null. */
    fun read(q: String, agent: String = BROWSER): Found? = runCatching {
        val url = q.trim()
        // The first matching host wins; the broad "youtu" test is last and covers both youtube.com
        // and youtu.be.
        when {
            "spotify.com" in url -> spotify(url, agent)
            "music.apple.com" in url -> apple(url)
            "deezer.com" in url || "deezer.page.link" in url -> deezer(url, agent)
            "youtu" in url -> youtube(url)
            else -> null
        }
    }.getOrNull()

    /** Spotify's embed page carries the entity as JSON; it is cut out of
     *  the page by regex. */
    private fun spotify(url: String, agent: String): Found? {
        // The optional intl-xx segment lets localized links match; the captured path word is
        // reused in the embed URL and to pick RECORD for album.
        val m = Regex("spotify\\.com/(?:intl-[a-z]+/)?(track|album)/([A-Za-z0-9]+)").find(url)
            ?: return null
        val (kind, id) = m.destructured
        val html = http(
            "https://open.spotify.com/embed/$kind/$id",
            headers = mapOf("User-Agent" to agent),
        ).text
        val js = Regex(
            "<script id=\"__NEXT_DATA__\" type=\"application/json\">(.*?)</script>",
            RegexOption.DOT_MATCHES_ALL,
        ).find(html)?.groupValues?.get(1) ?: return null
        val entity = JSONObject(js).optJSONObject("props")
            ?.optJSONObject("pageProps")?.optJSONObject("state")
            ?.optJSONObject("data")?.optJSONObject("entity") ?: return null
        // Falls back from name to title; if both are empty the whole read is null.
        val title = entity.optString("name").ifEmpty { entity.optString("title") }
            .ifEmpty { return null }
        // Joins the non-empty artist names, e.g. two artists give "A, B"; with none it uses
        // subtitle, and with neither the read is null.
        val artist = entity.optJSONArray("artists")?.let { a ->
            (0 until a.length()).mapNotNull { a.optJSONObject(it)?.optString("name")?.ifEmpty { null } }
        }?.joinToString(", ")?.ifEmpty { null }
            ?: entity.optString("subtitle")?.ifEmpty { null }
            ?: return null
        // Duration here is in milliseconds, so 215000 becomes 215 seconds.
        return Found(
            if (kind == "album") Kind.RECORD else Kind.SONG,
            title, artist, entity.optLong("duration") / 1000,
            service = "spotify",
        )
    }

    /** Apple's public lookup API, by song id or else album id. */
    private fun apple(url: String): Found? {
        // A song id comes from an i= parameter or a /song/ path; an album link carrying i= is
        // therefore read as that song.
        val track = Regex("[?&]i=(\\d+)").find(url)?.groupValues?.get(1)
            ?: Regex("/song/[^/]+/(\\d+)").find(url)?.groupValues?.get(1)
        val album = Regex("/album/[^/]+/(\\d+)").find(url)?.groupValues?.get(1)
        val lookup = track ?: album ?: return null
        val res = http("https://itunes.apple.com/lookup?id=$lookup").text
        val r = JSONObject(res).optJSONArray("results")?.optJSONObject(0) ?: return null
        val artist = r.optString("artistName").ifEmpty { return null }
        // Only song results carry a length; records keep the default of 0 seconds.
        return if (track != null) Found(
            Kind.SONG, r.optString("trackName").ifEmpty { return null }, artist,
            r.optLong("trackTimeMillis") / 1000, service = "apple music",
        ) else Found(
            Kind.RECORD, r.optString("collectionName").ifEmpty { return null }, artist,
            service = "apple music",
        )
    }

    /** /track/ and /album/ ids are the API's too; a deezer.page.link share
     *  is one redirect from a page that has one. */
    private fun deezer(url: String, agent: String): Found? {
        // For a share link, the Location header of the first response becomes the URL to parse;
        // without one the read is null.
        val full = if ("page.link" in url) {
            http(url, headers = mapOf("User-Agent" to agent)).header("location")
                ?: return null
        } else url
        val m = Regex("deezer\\.com/(?:[a-z]{2}/)?(track|album)/(\\d+)").find(full)
            ?: return null
        val (kind, id) = m.destructured
        val j = JSONObject(http("https://api.deezer.com/$kind/$id").text)
        // Deezer's duration is already in seconds, so it is not divided.
        return Found(
            if (kind == "album") Kind.RECORD else Kind.SONG,
            j.optString("title").ifEmpty { return null },
            j.optJSONObject("artist")?.optString("name")?.ifEmpty { null } ?: return null,
            j.optLong("duration"), service = "deezer",
        )
    }

    private fun youtube(url: String): Found? {
        // Takes the 11-character id after v=, youtu.be/ or /shorts/.
        val id = Regex("(?:[?&]v=|youtu\\.be/|/shorts/)([A-Za-z0-9_-]{11})")
            .find(url)?.groupValues?.get(1) ?: return null
        // only the video id is known here; title and artist stay empty
        return Found(Kind.SONG, "", "", tubeId = id, service = "youtube")
    }
}
