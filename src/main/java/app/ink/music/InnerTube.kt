/*
 * The YouTube Music web client: JSON requests to the service's own API over HTTPS, signed with the
 * account's cookie when one is given, and the parts of each answer the program reads. Pages are
 * read on through their continuation tokens up to the limit asked for. A signed request that the
 * service answers as signed out throws SignedOut; any other failure (no network, an error status)
 * throws too, and callers catch it.
 */
package app.ink.music

import java.io.IOException
import java.security.MessageDigest
import org.json.JSONArray
import org.json.JSONObject

class InnerTube(
    private val cookie: String? = null,
    private val visitor: String? = null,
    private val sync: String? = null,
    private val version: String = VERSION,
) {
    /** The service no longer takes the account's sign-in. */
    class SignedOut : IOException("youtube music took the sign-in as signed out")

    enum class Kind { SONG, VIDEO, RECORD, PLAYLIST, ARTIST, OTHER }

    /** A mood or genre of the moods page; params opens its page. */
    data class Mood(val title: String, val params: String, val genre: Boolean)

    /** One tile or row: an album, playlist, artist or song. Playlists keep their "VL" browse id. */
    data class Item(val kind: Kind, val id: String, val title: String, val subtitle: String, val art: String?)

    data class Shelf(val title: String, val items: List<Item>)

    /** A song in a list. artist is the artist line as shown; artists the names in it. */
    data class Track(
        val videoId: String, val title: String, val artists: List<String>,
        val album: String?, val albumId: String?, val seconds: Int, val art: String?,
        val artist: String? = null,
    )

    data class Artist(
        val name: String, val photo: String?, val about: String, val audience: String,
        val top: List<Track>, val albums: List<Item>, val singles: List<Item>,
        val like: List<Item>, val featured: List<Item>,
    )

    data class Who(val name: String, val handle: String)

    data class Playlist(val title: String, val tracks: List<Track>)

    /** Who the request says it is. */
    class Client(
        val name: String, val id: Int, val version: String, val host: String, val agent: String,
        val extra: Map<String, Any> = emptyMap(),
    )

    /** The brand channel asked for, from the sync id "brand||account" ("account||" is the account itself). */
    private val onBehalf = sync?.split("||")?.takeIf { it.size == 2 && it.all { p -> p.isNotEmpty() } }?.first()

    /** One request to the API; the answer as JSON. */
    internal fun post(endpoint: String, body: JSONObject, client: Client = WEB_REMIX, query: String = ""): JSONObject {
        val c = JSONObject().put("clientName", client.name)
            .put("clientVersion", if (client === WEB_REMIX) version else client.version)
            .put("hl", "en").put("gl", "US")
        visitor?.let { c.put("visitorData", it) }
        client.extra.forEach { (k, v) -> c.put(k, v) }
        val context = JSONObject().put("client", c)
        if (onBehalf != null && client === WEB_REMIX) context.put("user", JSONObject().put("onBehalfOfUser", onBehalf))
        body.put("context", context)
        val headers = mutableMapOf(
            "Content-Type" to "application/json", "User-Agent" to client.agent,
            "X-YouTube-Client-Name" to client.id.toString(), "X-YouTube-Client-Version" to c.getString("clientVersion"),
            "Origin" to client.host, "X-Origin" to client.host,
        )
        visitor?.let { headers["X-Goog-Visitor-Id"] = it }
        val signed = cookie != null && client.host == WEB_REMIX.host
        if (signed) {
            headers["Cookie"] = cookie!!
            headers["X-Goog-AuthUser"] = "0"
            sapisidHash(cookie, client.host)?.let { headers["Authorization"] = it }
        }
        val r = http("${client.host}/youtubei/v1/$endpoint?prettyPrint=false$query", "POST", headers, body.toString().toByteArray())
        if (signed && r.code == 401) throw SignedOut()
        if (r.code !in 200..299) throw IOException("youtube music $endpoint: ${r.code}")
        val o = JSONObject(r.text)
        if (signed && loggedIn(o) == false) throw SignedOut()
        return o
    }

    private fun browse(id: String, params: String? = null): JSONObject =
        post("browse", JSONObject().put("browseId", id).apply { params?.let { put("params", it) } })

    /** The page after [n]. */
    private fun more(n: Next, endpoint: String = "browse"): JSONObject =
        if (n.old) post(endpoint, JSONObject(), query = "&ctoken=${urlEncode(n.token)}&continuation=${urlEncode(n.token)}&type=next")
        else post(endpoint, JSONObject().put("continuation", n.token))

    /** A page's tiles and rows, read on until [limit]. */
    fun items(id: String, limit: Int = 1000): List<Item> {
        val out = mutableListOf<Item>()
        val first = browse(id)
        var page: JSONObject? = firstOf(first, LISTS)?.second ?: first
        while (page != null) {
            val got = itemsIn(page)
            out += got
            if (got.isEmpty() || out.size >= limit) break
            page = nextOf(page)?.let { scopeOf(more(it)) }
        }
        return out.distinctBy { it.kind to it.id }.take(limit)
    }

    /** A playlist's songs ("VL" id), read on until [limit]; [each] is told the songs so far after every page. */
    fun tracks(id: String, limit: Int = 5000, each: ((List<Track>) -> Unit)? = null): List<Track> {
        val out = mutableListOf<Track>()
        val first = browse(id)
        var page: JSONObject? = firstOf(first, LISTS)?.second ?: first
        while (page != null) {
            val got = all(page, "musicResponsiveListItemRenderer").mapNotNull(::track)
            out += got
            if (got.isEmpty()) break
            each?.invoke(out.toList())
            if (out.size >= limit) break
            page = nextOf(page)?.let { scopeOf(more(it)) }
        }
        return out.take(limit)
    }

    /** One page of a playlist: its title and first songs. */
    fun openPlaylist(id: String): Playlist {
        val r = browse("VL" + id.removePrefix("VL"))
        val head = firstOf(r, HEADERS)?.second
        val list = firstOf(r, LISTS)?.second ?: r
        return Playlist(text(head?.opt("title")), all(list, "musicResponsiveListItemRenderer").mapNotNull(::track))
    }

    /** An album page ("MPREb" id): the album's playlist id and its songs, numbered in order. */
    fun album(id: String): Pair<String?, List<Track>> {
        val r = browse(id)
        val head = firstOf(r, HEADERS)?.second
        val title = text(head?.opt("title"))
        val by = artistsIn(head?.opt("straplineTextOne")).ifEmpty { artistsIn(head?.opt("subtitle")) }
        val art = art(head)
        val list = firstOf(r, LISTS)?.second ?: r
        val tracks = all(list, "musicResponsiveListItemRenderer").mapNotNull(::track).map {
            it.copy(artists = it.artists.ifEmpty { by }, album = it.album ?: title, albumId = it.albumId ?: id, art = it.art ?: art)
        }
        val playlist = strings(r, "playlistId").firstOrNull { it.startsWith("OLAK5uy_") }
            ?: strings(r, "audioPlaylistId").firstOrNull()
        return playlist to tracks
    }

    /** The queue YouTube Music plays on from a list (a radio for "RDAMVM" + video id). */
    fun queue(playlistId: String, videoId: String? = null): List<Track> {
        val body = JSONObject().put("playlistId", playlistId).put("isAudioOnly", true)
            .put("enablePersistentPlaylistPanel", true).put("tunerSettingValue", "AUTOMIX_SETTING_NORMAL")
        videoId?.let { body.put("videoId", it) }
        return all(post("next", body), "playlistPanelVideoRenderer").mapNotNull(::panelTrack).distinctBy { it.videoId }
    }

    /** Home's shelves, read on until there are [n]. */
    fun home(n: Int = 12): List<Shelf> {
        val out = mutableListOf<Shelf>()
        val first = browse("FEmusic_home")
        var page: JSONObject? = first(first, "sectionListRenderer") ?: first
        while (page != null && out.size < n) {
            val got = shelves(page)
            out += got
            if (got.isEmpty()) break
            page = nextOf(page)?.let { scopeOf(more(it)) }
        }
        return out.take(n)
    }

    /** Every mood and genre of the moods page. */
    fun moods(): List<Mood> = allOf(browse("FEmusic_moods_and_genres"), SHELF_KEYS).flatMap { (_, s) ->
        val genre = titleOf(s).contains("genre", ignoreCase = true)
        all(s, "musicNavigationButtonRenderer").mapNotNull { b ->
            val params = first(b.opt("clickCommand"), "browseEndpoint")?.optString("params").orEmpty()
            val title = text(b.opt("buttonText"))
            if (params.isEmpty() || title.isEmpty()) null else Mood(title, params, genre)
        }
    }.distinctBy { it.params }

    /** One mood's or genre's page. */
    fun mood(params: String): List<Shelf> = shelves(browse("FEmusic_moods_and_genres_category", params))

    /** The playlists on the pages of the moods and genres named in [titles] (lowercase). */
    fun moodPlaylists(titles: Set<String>): List<Item> = moods().filter { it.title.lowercase() in titles }
        .flatMap { m -> runCatching { mood(m.params) }.getOrDefault(emptyList()) }
        .flatMap { it.items }.filter { it.kind == Kind.PLAYLIST }.distinctBy { it.id }

    /** A search of one kind, read on until [n] results. */
    fun searchItems(query: String, kind: Kind, n: Int = 20): List<Item> {
        val out = mutableListOf<Item>()
        val r = search(query, kind)
        var page: JSONObject? = first(r, "musicShelfRenderer") ?: r
        while (page != null) {
            val got = itemsIn(page).filter { it.kind == kind }
            out += got
            if (got.isEmpty() || out.size >= n) break
            page = nextOf(page)?.let { scopeOf(more(it, "search")) }
        }
        return out.take(n)
    }

    /** A search's first page: of one kind, or of every kind when [kind] has no filter. */
    internal fun search(query: String, kind: Kind?): JSONObject =
        post("search", JSONObject().put("query", query).apply { FILTERS[kind]?.let { put("params", it) } })

    /** An artist's page. */
    fun artist(id: String): Artist {
        val r = browse(id)
        val head = firstOf(r, HEADERS)?.second
        val shelves = allOf(r, SHELF_KEYS).map { (_, s) -> titleOf(s).lowercase() to s }
        fun row(vararg names: String) = shelves.firstOrNull { (t, _) -> names.any { t == it } }?.second
        val about = text(first(r, "musicDescriptionShelfRenderer")?.opt("description")).ifEmpty { text(head?.opt("description")) }
        val audience = text(head?.opt("monthlyListenerCount"))
            .ifEmpty { text(first(head, "subscriberCountText")) }
        return Artist(
            text(head?.opt("title")), art(head), about, audience,
            row("songs", "top songs")?.let { s -> all(s, "musicResponsiveListItemRenderer").mapNotNull(::track) }.orEmpty(),
            row("albums")?.let(::itemsIn).orEmpty(),
            row("singles", "singles & eps", "singles and eps")?.let(::itemsIn).orEmpty(),
            row("fans might also like", "similar artists")?.let(::itemsIn).orEmpty().filter { it.kind == Kind.ARTIST },
            row("featured on")?.let(::itemsIn).orEmpty().filter { it.kind == Kind.PLAYLIST },
        )
    }

    /** An artist's albums and singles, newest first as their page shows them. */
    fun records(id: String): List<Item> = artist(id).let { it.albums + it.singles }

    /** The artist page found through one of their records: the album's artist link. */
    fun artistByRecord(title: String, name: String): String? =
        searchItems("$name $title", Kind.RECORD, 5)
            .firstOrNull { Pipe.same(it.title, it.subtitle.split(" • ").drop(1).firstOrNull().orEmpty(), title, name) }
            ?.let { hit ->
                val head = firstOf(browse(hit.id), HEADERS)?.second
                (links(head?.opt("straplineTextOne")) + links(head?.opt("subtitle")))
                    .firstOrNull { (_, page) -> page.startsWith("UC") }?.second
            }

    /** The page of the artist under [name], when the search finds that name. */
    fun artistId(name: String): String? = searchItems(name, Kind.ARTIST, 3)
        .firstOrNull { Curation.folded(it.title) == Curation.folded(name) }?.id

    /** Whether the artist's page tells their story from Wikipedia: a person with a past, not a made-up act. */
    fun onWikipedia(name: String): Boolean =
        artistId(name)?.let { MadeByAi.wikipedia(artist(it).about) } ?: false

    /** A song's lyrics, timed: each line's start in milliseconds and its words. Empty when only untimed ones exist. */
    fun lyrics(videoId: String): List<Pair<Long, String>> {
        val next = post("next", JSONObject().put("videoId", videoId).put("isAudioOnly", true))
        val id = all(next, "browseEndpoint").map { it.optString("browseId") }.firstOrNull { it.startsWith("MPLY") }
            ?: return emptyList()
        val r = post("browse", JSONObject().put("browseId", id), ANDROID_MUSIC)
        return arrays(r, "timedLyricsData").flatMap { a -> (0 until a.length()).mapNotNull { a.optJSONObject(it) } }
            .map { l -> l.optJSONObject("cueRange")?.optString("startTimeMilliseconds").orEmpty().toLongOrNull() to l.optString("lyricLine") }
            .mapNotNull { (at, words) -> at?.let { it to words } }
    }

    /** The signed-in account's name and handle; null when it can't be read. */
    fun who(): Who? = runCatching {
        val h = first(post("account/account_menu", JSONObject()), "activeAccountHeaderRenderer") ?: return@runCatching null
        Who(text(h.opt("accountName")), text(h.opt("channelHandle")))
    }.getOrNull()?.takeIf { it.name.isNotEmpty() }

    /** The account's own uploads. */
    fun uploads(): List<Track> = tracks("FEmusic_library_privately_owned_tracks", 10_000)

    /** Likes a song, or takes the like back. */
    fun rate(videoId: String, on: Boolean): Boolean {
        post(if (on) "like/like" else "like/removelike", JSONObject().put("target", JSONObject().put("videoId", videoId)))
        return true
    }

    /** Saves a playlist to the library, or takes it out; true when the service took it. */
    fun save(playlistId: String, on: Boolean): Boolean = runCatching {
        post(if (on) "like/like" else "like/removelike", JSONObject().put("target", JSONObject().put("playlistId", playlistId.removePrefix("VL"))))
    }.isSuccess

    /** Subscribes to a channel, or unsubscribes. */
    fun follow(channelId: String, on: Boolean) {
        post(if (on) "subscription/subscribe" else "subscription/unsubscribe", JSONObject().put("channelIds", JSONArray(listOf(channelId))))
    }

    /** Adds songs to one of the account's playlists; true when the service says it did. */
    fun addTo(playlistId: String, videoIds: List<String>): Boolean {
        val r = post("browse/edit_playlist", JSONObject().put("playlistId", playlistId.removePrefix("VL"))
            .put("actions", JSONArray(videoIds.map { JSONObject().put("action", "ACTION_ADD_VIDEO").put("addedVideoId", it) })))
        return r.optString("status") == "STATUS_SUCCEEDED"
    }

    /** A new private playlist holding the songs; its id. */
    fun makePlaylist(name: String, videoIds: List<String>): String {
        val r = post("playlist/create", JSONObject().put("title", name).put("description", "")
            .put("privacyStatus", "PRIVATE").put("videoIds", JSONArray(videoIds)))
        return r.optString("playlistId").ifEmpty { throw IOException("youtube music made no playlist") }
    }

    /** Tells the account a song was played, the way its own player does, so it counts in the history. */
    fun played(videoId: String) {
        val p = post("player", JSONObject().put("videoId", videoId))
        val url = p.optJSONObject("playbackTracking")?.optJSONObject("videostatsPlaybackUrl")?.optString("baseUrl")
            ?.takeIf { it.isNotEmpty() } ?: return
        val cpn = (1..16).map { CPN[(Math.random() * CPN.length).toInt()] }.joinToString("")
        val headers = mutableMapOf("User-Agent" to WEB_REMIX.agent)
        cookie?.let { headers["Cookie"] = it; sapisidHash(it, WEB_REMIX.host)?.let { a -> headers["Authorization"] = a } }
        http("$url&ver=2&c=WEB_REMIX&cpn=$cpn", headers = headers)
    }

    /** The tiles and rows in a part of a page. */
    internal fun itemsIn(o: Any?): List<Item> = allOf(o, ITEM_KEYS).mapNotNull { (k, r) ->
        if (k == "musicTwoRowItemRenderer") twoRow(r) else listItem(r)
    }.filter { it.id.isNotEmpty() }

    private fun shelves(o: Any?): List<Shelf> = allOf(o, SHELF_KEYS)
        .map { (_, s) -> Shelf(titleOf(s), itemsIn(s)) }.filter { it.items.isNotEmpty() }

    private fun twoRow(r: JSONObject): Item {
        val nav = r.optJSONObject("navigationEndpoint")
        val (kind, id) = target(nav)
        return Item(kind, id, text(r.opt("title")), text(r.opt("subtitle")), art(r.opt("thumbnailRenderer")))
    }

    private fun listItem(r: JSONObject): Item {
        val cols = columns(r)
        var (kind, id) = target(r.optJSONObject("navigationEndpoint"))
        if (id.isEmpty()) {
            val vid = r.optJSONObject("playlistItemData")?.optString("videoId").orEmpty()
                .ifEmpty { first(cols.firstOrNull(), "watchEndpoint")?.optString("videoId").orEmpty() }
            if (vid.isNotEmpty()) { kind = Kind.SONG; id = vid }
        }
        return Item(kind, id, text(cols.firstOrNull()), cols.drop(1).map(::text).filter { it.isNotEmpty() }.joinToString(" • "), art(r.opt("thumbnail")))
    }

    internal fun track(r: JSONObject): Track? {
        val cols = columns(r)
        val vid = r.optJSONObject("playlistItemData")?.optString("videoId").orEmpty()
            .ifEmpty { all(r, "watchEndpoint").map { it.optString("videoId") }.firstOrNull { it.isNotEmpty() }.orEmpty() }
        if (vid.isEmpty()) return null
        val rest = cols.drop(1)
        val line = rest.firstOrNull()?.let(::text).orEmpty()
        val albumRun = rest.flatMap(::links).firstOrNull { (_, id) -> id.startsWith("MPRE") }
        val fixed = first(r.opt("fixedColumns"), "text")
        val time = text(fixed).ifEmpty { rest.map(::text).flatMap { it.split(" • ") }.firstOrNull { CLOCK.matches(it.trim()) }.orEmpty() }
        return Track(
            vid, text(cols.firstOrNull()), rest.flatMap(::artistsIn).ifEmpty { plainArtists(line) },
            albumRun?.first, albumRun?.second, seconds(time), art(r.opt("thumbnail")), line.ifEmpty { null },
        )
    }

    private fun panelTrack(p: JSONObject): Track? {
        val vid = p.optString("videoId").ifEmpty { return null }
        val by = p.opt("longBylineText")
        val albumRun = links(by).firstOrNull { (_, id) -> id.startsWith("MPRE") }
        val line = text(p.opt("shortBylineText")).ifEmpty { text(by) }
        return Track(
            vid, text(p.opt("title")), artistsIn(by).ifEmpty { plainArtists(line) },
            albumRun?.first, albumRun?.second, seconds(text(p.opt("lengthText"))), art(p.opt("thumbnail")), line.ifEmpty { null },
        )
    }

    private fun columns(r: JSONObject): List<JSONObject> = r.optJSONArray("flexColumns")?.let { a ->
        (0 until a.length()).mapNotNull { a.optJSONObject(it)?.optJSONObject("musicResponsiveListItemFlexColumnRenderer")?.optJSONObject("text") }
    }.orEmpty()

    /** What an endpoint opens: its kind and id. */
    private fun target(nav: JSONObject?): Pair<Kind, String> {
        nav?.optJSONObject("browseEndpoint")?.let { b ->
            val id = b.optString("browseId")
            val kind = kindOf(b)
            return kind to (if (kind == Kind.ARTIST) id.removePrefix("MPLA") else id)
        }
        nav?.optJSONObject("watchEndpoint")?.let { w ->
            val type = first(w, "watchEndpointMusicConfig")?.optString("musicVideoType").orEmpty()
            return (if (type == "MUSIC_VIDEO_TYPE_ATV") Kind.SONG else Kind.VIDEO) to w.optString("videoId")
        }
        nav?.optJSONObject("watchPlaylistEndpoint")?.let { return Kind.PLAYLIST to it.optString("playlistId") }
        return Kind.OTHER to ""
    }

    private fun kindOf(browse: JSONObject): Kind =
        when (first(browse, "browseEndpointContextMusicConfig")?.optString("pageType").orEmpty()) {
            "MUSIC_PAGE_TYPE_ALBUM", "MUSIC_PAGE_TYPE_AUDIOBOOK" -> Kind.RECORD
            "MUSIC_PAGE_TYPE_PLAYLIST" -> Kind.PLAYLIST
            "MUSIC_PAGE_TYPE_ARTIST", "MUSIC_PAGE_TYPE_LIBRARY_ARTIST", "MUSIC_PAGE_TYPE_USER_CHANNEL" -> Kind.ARTIST
            else -> browse.optString("browseId").let {
                when {
                    it.startsWith("MPRE") -> Kind.RECORD
                    it.startsWith("VL") -> Kind.PLAYLIST
                    it.startsWith("UC") || it.startsWith("MPLAUC") -> Kind.ARTIST
                    else -> Kind.OTHER
                }
            }
        }

    /** The linked runs of a text: (words, browse id). */
    private fun links(o: Any?): List<Pair<String, String>> = (o as? JSONObject)?.optJSONArray("runs")?.let { a ->
        (0 until a.length()).mapNotNull { a.optJSONObject(it) }.mapNotNull { run ->
            val b = run.optJSONObject("navigationEndpoint")?.optJSONObject("browseEndpoint") ?: return@mapNotNull null
            run.optString("text") to b.optString("browseId").removePrefix("MPLA")
        }
    }.orEmpty()

    /** The artists a text links to. */
    private fun artistsIn(o: Any?): List<String> = (o as? JSONObject)?.optJSONArray("runs")?.let { a ->
        (0 until a.length()).mapNotNull { a.optJSONObject(it) }.filter { run ->
            run.optJSONObject("navigationEndpoint")?.optJSONObject("browseEndpoint")?.let { kindOf(it) == Kind.ARTIST } == true
        }.map { it.optString("text") }
    }.orEmpty()

    /** The artists in an unlinked line: "A & B • Album" gives A and B. */
    private fun plainArtists(line: String): List<String> =
        line.split(" • ").first().split(", ", " & ").map { it.trim() }.filter { it.isNotEmpty() }

    private fun titleOf(s: JSONObject): String =
        text(s.opt("title")).ifEmpty { text(first(s.opt("header"), "title")) }

    private class Next(val token: String, val old: Boolean)

    /** The token for the page after this one. */
    private fun nextOf(o: JSONObject): Next? {
        o.optJSONArray("continuations")?.optJSONObject(0)?.let { c ->
            (c.optJSONObject("nextContinuationData") ?: c.optJSONObject("reloadContinuationData"))
                ?.optString("continuation")?.takeIf { it.isNotEmpty() }?.let { return Next(it, true) }
        }
        return first(first(o, "continuationItemRenderer"), "continuationCommand")
            ?.optString("token")?.takeIf { it.isNotEmpty() }?.let { Next(it, false) }
    }

    /** The part of a continuation answer that holds the next rows and the token after them. */
    private fun scopeOf(r: JSONObject): JSONObject? {
        r.optJSONObject("continuationContents")?.let { c -> return c.keys().asSequence().firstNotNullOfOrNull { c.optJSONObject(it) } }
        return first(r, "appendContinuationItemsAction") ?: first(r, "reloadContinuationItemsCommand")
    }

    private fun sapisidHash(cookie: String, origin: String): String? {
        val sid = cookie.split(";").map { it.trim() }
            .firstNotNullOfOrNull { p -> listOf("SAPISID=", "__Secure-3PAPISID=").firstOrNull { p.startsWith(it) }?.let { p.removePrefix(it) } }
            ?: return null
        val now = System.currentTimeMillis() / 1000
        val hash = MessageDigest.getInstance("SHA-1").digest("$now $sid $origin".toByteArray())
            .joinToString("") { "%02x".format(it) }
        return "SAPISIDHASH ${now}_$hash"
    }

    /** What the answer says of the sign-in: false when it was taken as signed out, null when it doesn't say. */
    private fun loggedIn(o: JSONObject): Boolean? =
        o.optJSONObject("responseContext")?.optJSONArray("serviceTrackingParams")?.let { s ->
            (0 until s.length()).mapNotNull { s.optJSONObject(it)?.optJSONArray("params") }
                .flatMap { p -> (0 until p.length()).mapNotNull { p.optJSONObject(it) } }
                .firstOrNull { it.optString("key") == "logged_in" }?.optString("value")?.let { it == "1" }
        }

    companion object {
        /** The web client's version when none is kept. */
        const val VERSION = "1.20251020.01.00"

        val WEB_REMIX = Client(
            "WEB_REMIX", 67, VERSION, "https://music.youtube.com",
            "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/131.0.0.0 Safari/537.36")
        val WEB = Client(
            "WEB", 1, "2.20251020.01.00", "https://www.youtube.com", WEB_REMIX.agent)
        val ANDROID_MUSIC = Client(
            "ANDROID_MUSIC", 21, "7.27.52", "https://music.youtube.com",
            "com.google.android.apps.youtube.music/7.27.52 (Linux; U; Android 14) gzip",
            mapOf("androidSdkVersion" to 34, "osName" to "Android", "osVersion" to "14"))
        val ANDROID_VR = Client(
            "ANDROID_VR", 28, "1.60.19", "https://www.youtube.com",
            "com.google.android.apps.youtube.vr.oculus/1.60.19 (Linux; U; Android 12L; eureka-user Build/SQ3A.220605.009.A1) gzip",
            mapOf("androidSdkVersion" to 32, "deviceMake" to "Oculus", "deviceModel" to "Quest 3", "osName" to "Android", "osVersion" to "12L"))

        /** Search filters by kind. */
        private val FILTERS = mapOf(
            Kind.SONG to "EgWKAQIIAWoMEA4QChADEAQQCRAF",
            Kind.VIDEO to "EgWKAQIQAWoMEA4QChADEAQQCRAF",
            Kind.RECORD to "EgWKAQIYAWoMEA4QChADEAQQCRAF",
            Kind.ARTIST to "EgWKAQIgAWoMEA4QChADEAQQCRAF",
            Kind.PLAYLIST to "EgWKAQIoAWoMEA4QChADEAQQCRAF",
        )

        private val ITEM_KEYS = setOf("musicTwoRowItemRenderer", "musicResponsiveListItemRenderer")
        private val SHELF_KEYS = setOf("musicCarouselShelfRenderer", "musicImmersiveCarouselShelfRenderer", "gridRenderer", "musicShelfRenderer")
        private val LISTS = setOf("musicPlaylistShelfRenderer", "musicShelfRenderer", "gridRenderer")
        private val HEADERS = setOf(
            "musicResponsiveHeaderRenderer", "musicDetailHeaderRenderer", "musicImmersiveHeaderRenderer",
            "musicVisualHeaderRenderer", "musicEditablePlaylistDetailHeaderRenderer")
        private val CLOCK = Regex("\\d{1,2}(:\\d{2}){1,2}")
        private const val CPN = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_"

        /** "3:45" or "1:02:03" in seconds; 0 when unknown. */
        fun seconds(clock: String): Int = clock.trim().takeIf { CLOCK.matches(it) }
            ?.split(":")?.fold(0) { s, p -> s * 60 + (p.toIntOrNull() ?: 0) } ?: 0

        /** The words of a text: its runs joined, or its simple text. */
        fun text(o: Any?): String {
            val j = o as? JSONObject ?: return ""
            j.optJSONArray("runs")?.let { r -> return (0 until r.length()).joinToString("") { r.optJSONObject(it)?.optString("text").orEmpty() } }
            return j.optString("simpleText")
        }

        /** The largest picture under [o]. */
        fun art(o: Any?): String? = arrays(o, "thumbnails").firstOrNull()?.let { a ->
            (0 until a.length()).mapNotNull { a.optJSONObject(it) }.maxByOrNull { it.optInt("width") * it.optInt("height") }
                ?.optString("url")?.takeIf { it.isNotEmpty() }
        }

        /** Every object under [key] in [o], in the order of the page's lists, not looking inside the ones found. */
        fun all(o: Any?, key: String): List<JSONObject> = allOf(o, setOf(key)).map { it.second }

        fun allOf(o: Any?, keys: Set<String>, out: MutableList<Pair<String, JSONObject>> = mutableListOf()): List<Pair<String, JSONObject>> {
            when (o) {
                is JSONObject -> for (k in o.keys()) {
                    val v = o.opt(k)
                    if (k in keys && v is JSONObject) out += k to v else allOf(v, keys, out)
                }
                is JSONArray -> for (i in 0 until o.length()) allOf(o.opt(i), keys, out)
            }
            return out
        }

        fun first(o: Any?, key: String): JSONObject? = all(o, key).firstOrNull()

        fun firstOf(o: Any?, keys: Set<String>): Pair<String, JSONObject>? = allOf(o, keys).firstOrNull()

        /** Every array under [key] in [o]. */
        fun arrays(o: Any?, key: String, out: MutableList<JSONArray> = mutableListOf()): List<JSONArray> {
            when (o) {
                is JSONObject -> for (k in o.keys()) {
                    val v = o.opt(k)
                    if (k == key && v is JSONArray) out += v else arrays(v, key, out)
                }
                is JSONArray -> for (i in 0 until o.length()) arrays(o.opt(i), key, out)
            }
            return out
        }

        /** Every string under [key] in [o]. */
        fun strings(o: Any?, key: String, out: MutableList<String> = mutableListOf()): List<String> {
            when (o) {
                is JSONObject -> for (k in o.keys()) {
                    val v = o.opt(k)
                    if (k == key && v is String) out += v else strings(v, key, out)
                }
                is JSONArray -> for (i in 0 until o.length()) strings(o.opt(i), key, out)
            }
            return out
        }
    }
}
