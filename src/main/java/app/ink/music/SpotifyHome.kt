/*
 * Builds the front page from two remote reads, the home shelves and a feed of album releases from
 * followed artists, and keeps the result in memory and on disk. refresh runs both reads, keeps
 * whatever succeeded, publishes the combined list through sections, and writes it with its
 * timestamp to the file that keepIn set; keepIn must run first for anything to load or persist. A
 * 429 in either read's failure message sets a deadline before which refresh does nothing.
 * sectionsOf, releasesOf and albumSongs walk response JSON defensively, dropping entries that lack
 * required fields. shelves only regroups a list for display.
 */
package app.ink.music

import java.io.File
import java.util.TimeZone
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import org.json.JSONArray
import org.json.JSONObject

/**
 * The front page: the `home` shelves plus the albums from people you
 * follow. Every name comes from the wire, nothing is typed here.
 *
 * A 429 from either read backs the next refresh off for thirty minutes.
 */
object SpotifyHome {
    /**
     * Stored in the cache by name, so a renamed constant makes older cached cards fail
     * Kind.valueOf and drop out.
     */
    enum class Kind { PLAYLIST, ALBUM, ARTIST }

    /** A shelf card: something you open — an artist page, a playlist, an
     *  album. */
    data class Item(
        val kind: Kind,
        val uri: String,
        val name: String,
        val said: String,
        val art: String?,
    ) {
        /**
         * Text after the last colon, e.g. "a:album:xyz" gives "xyz"; a uri with no colon gives the
         * whole uri.
         */
        val id get() = uri.substringAfterLast(':')

        /**
         * A null art is written as an empty string, which of reads back as null.
         */
        fun json(): JSONObject = JSONObject()
            .put("kind", kind.name)
            .put("uri", uri)
            .put("name", name)
            .put("said", said)
            .put("art", art ?: "")

        companion object {
            // A missing required key or an unknown kind throws inside runCatching and yields null,
            // so fromJson skips just that card.
            fun of(o: JSONObject): Item? = runCatching {
                Item(
                    kind = Kind.valueOf(o.getString("kind")),
                    uri = o.getString("uri"),
                    name = o.getString("name"),
                    said = o.optString("said"),
                    art = o.optString("art").ifEmpty { null },
                )
            }.getOrNull()
        }
    }

    data class Section(val title: String, val items: List<Item>)

    /**
     * Starts empty, and refresh treats an empty list as stale whatever readAt says.
     */
    private val _sections = MutableStateFlow<List<Section>>(emptyList())
    val sections: StateFlow<List<Section>> = _sections

    /** A fresh front page is good for six hours. */
    private const val FRESH_MS = 6L * 60 * 60 * 1000
    /** Where a 429 sends us: a quiet half hour. */
    private const val AWAY_MS = 30L * 60 * 1000

    /**
     * Set once by keepIn; while null, refresh and forget never touch disk.
     */
    @Volatile
    private var file: File? = null

    /**
     * Millis of the last successful refresh or the cached "at"; 0 always counts as stale.
     */
    @Volatile
    private var readAt = 0L

    /**
     * Only ever moved forward, never cleared; the passing of time is what lifts it.
     */
    @Volatile
    private var awayTill = 0L

    @Synchronized
    fun keepIn(f: File) {
        // Later calls are ignored even with a different file, so the cache location is fixed by
        // the first call.
        if (file != null) return
        file = f
        // An unreadable or malformed file leaves readAt and sections as they were, but the file
        // stays set, so the next successful refresh overwrites it.
        runCatching {
            val o = JSONObject(f.readText())
            readAt = o.optLong("at")
            _sections.value =
                fromJson(o.optJSONArray("sections") ?: JSONArray())
        }
    }

    /**
     * Reads a cache file without touching any state; any failure gives an empty list.
     */
    fun kept(f: File): List<Section> = runCatching {
        fromJson(JSONObject(f.readText()).optJSONArray("sections") ?: JSONArray())
    }.getOrElse { emptyList() }

    @Synchronized
    fun forget() {
        _sections.value = emptyList()
        readAt = 0
        // file itself stays set and awayTill is untouched, so the next successful refresh
        // recreates the cache.
        file?.delete()
    }

    @Synchronized
    fun refresh(pass: SpotifyCanvas.Pass, now: Boolean = false): Boolean {
        val t = System.currentTimeMillis()
        // Checked before freshness, so even a forced refresh returns false during the back-off.
        if (t < awayTill) return false
        // E.g. a cache stamped two hours ago with shelves in it is skipped unless now is true.
        if (!now && t - readAt < FRESH_MS && _sections.value.isNotEmpty()) {
            return false
        }
        // Either read may fail on its own; whatever came back is kept, and
        // a 429 from either freezes the next attempt for half an hour.
        val homeAttempt = runCatching {
            sectionsOf(SpotifyQueries.ask("home", homeVars(), pass))
        }
        val newAttempt = runCatching {
            releasesOf(SpotifyQueries.ask("queryWhatsNewFeed", newVars(), pass))
        }
        // Only the message text is tested: a failure whose message lacks "http 429" never starts a
        // back-off.
        val away = listOfNotNull(homeAttempt.exceptionOrNull(), newAttempt.exceptionOrNull())
            .any { it.message.orEmpty().contains("http 429") }
        if (away) awayTill = t + AWAY_MS
        // Home shelves come first, and the releases shelf, when present, always goes last.
        val shelves = homeAttempt.getOrNull() ?: emptyList()
        val all = shelves + listOfNotNull(newAttempt.getOrNull())
        // When both reads failed or came back empty, the old sections, readAt and cache stay, and
        // the next call may retry at once unless a 429 was seen.
        if (all.isEmpty()) return false
        _sections.value = all
        readAt = t
        // A failed write is swallowed; memory already holds the new shelves.
        file?.let { f ->
            runCatching {
                f.parentFile?.mkdirs()
                f.writeText(
                    JSONObject()
                        .put("at", t)
                        .put("sections", toJson(all))
                        .toString()
                )
            }
        }
        return true
    }

    /**
     * Single-item shelves are gathered into one "picked for you" shelf,
     * each card said with its shelf's title, placed before the first
     * "new from" shelf among the multi-item ones (or at the end). With
     * fewer than two picks the shelves stay as they are.
     */
    fun shelves(all: List<Section>): List<Section> {
        // partition keeps the original order within both lists.
        val (singles, multis) = all.partition { it.items.size == 1 }
        val seen = HashSet<String>()
        val picked = singles
            .mapNotNull { s ->
                val it = s.items[0]
                // A card repeated across single shelves is kept once, with the first shelf's title
                // as its said line.
                if (!seen.add(it.uri)) return@mapNotNull null
                it.copy(said = s.title.lowercase())
            }
        // With fewer than two distinct picks the input returns unchanged, singles still in place.
        if (picked.size < 2) return all
        // E.g. multis [A, "new from who you follow"] gives at 1 and [A, picked, new from…]; the
        // prefix test is case-sensitive, and with no match the picks go last.
        val at = multis.indexOfFirst { it.title.startsWith("new from") }
            .let { if (it < 0) multis.size else it }
        return multis.take(at) +
            Section("picked for you", picked) +
            multis.drop(at)
    }

    /** A shelf card's songs, by kind: a playlist's tracks from the
     *  library, an album's from `getAlbum`. Artists give none. */
    fun songs(item: Item, pass: SpotifyCanvas.Pass): List<SpotifyLibrary.Said> =
        when (item.kind) {
            // Playlists are looked up by the bare id, while albums below pass the full uri.
            Kind.PLAYLIST -> SpotifyLibrary.songs(item.id, pass)
            Kind.ALBUM -> {
                val vars = JSONObject()
                    .put("uri", item.uri)
                    .put("locale", "")
                    .put("offset", 0)
                    .put("limit", 50)
                // Only the first 50 tracks are requested, and the card's name becomes each song's
                // album.
                albumSongs(SpotifyQueries.ask("getAlbum", vars, pass), item.name)
            }
            Kind.ARTIST -> emptyList()
        }

    /**
     * sectionItemsLimit caps each home shelf at 12 cards; the time zone is the device default.
     */
    private fun homeVars() = JSONObject()
        .put("homeEndUserIntegration", "INTEGRATION_WEB_PLAYER")
        .put("timeZone", TimeZone.getDefault().id)
        .put("sp_t", "")
        .put("facet", "")
        .put("sectionItemsLimit", 12)
        .put("includeEpisodeContentRatingsV2", false)

    /**
     * Asks for at most 20 feed entries; releasesOf still filters to albums itself.
     */
    private fun newVars() = JSONObject()
        .put("offset", 0)
        .put("limit", 20)
        .put("onlyUnPlayedItems", false)
        .put("includedContentTypes", JSONArray().put("ALBUM"))

    fun sectionsOf(root: JSONObject): List<Section> {
        val sections = root.optJSONObject("data")
            ?.optJSONObject("home")
            ?.optJSONObject("sectionContainer")
            ?.optJSONObject("sections")
            ?.optJSONArray("items") ?: return emptyList()
        return (0 until sections.length()).mapNotNull { i ->
            val s = sections.optJSONObject(i) ?: return@mapNotNull null
            val t = s.optJSONObject("data")?.optJSONObject("title") ?: return@mapNotNull null
            // The first non-blank of these keys wins, e.g. a blank transformedLabel falls through
            // to translatedBaseText.
            val title = listOf("transformedLabel", "translatedBaseText", "text")
                .firstNotNullOfOrNull { k -> t.optString(k).takeIf(String::isNotBlank) }
                ?: return@mapNotNull null
            val arr = s.optJSONObject("sectionItems")?.optJSONArray("items")
                ?: return@mapNotNull null
            // Entries without content or of an unrecognised type are skipped, and a repeated uri
            // keeps its first card.
            val items = (0 until arr.length()).mapNotNull { j ->
                itemOf(
                    arr.optJSONObject(j)?.optJSONObject("content") ?: return@mapNotNull null
                )
            }.distinctBy { it.uri }
            // A shelf with no usable cards is dropped entirely.
            if (items.isEmpty()) null else Section(title, items)
        }
    }

    /** The albums shelf from the whatsNew feed; only albums make it in. */
    fun releasesOf(root: JSONObject): Section? {
        val arr = root.optJSONObject("data")
            ?.optJSONObject("whatsNewFeedItems")
            ?.optJSONArray("items") ?: return null
        val items = (0 until arr.length()).mapNotNull { i ->
            itemOf(arr.optJSONObject(i)?.optJSONObject("content") ?: return@mapNotNull null)
        }.filter { it.kind == Kind.ALBUM }.distinctBy { it.uri }
        // The title's "new from" prefix is what shelves uses to place the picked shelf before it.
        return if (items.isEmpty()) null else Section("new from who you follow", items)
    }

    /** `getAlbum`'s tracks, each with its artists line and duration.
     *  Tracks without a name or artists drop out. */
    fun albumSongs(root: JSONObject, album: String): List<SpotifyLibrary.Said> {
        val items = root.optJSONObject("data")
            ?.optJSONObject("albumUnion")
            ?.optJSONObject("tracksV2")
            ?.optJSONArray("items") ?: return emptyList()
        return (0 until items.length()).mapNotNull { i ->
            val track = items.optJSONObject(i)?.optJSONObject("track")
                ?: return@mapNotNull null
            val name = track.optString("name").takeIf(String::isNotBlank)
                ?: return@mapNotNull null
            val artist = artistsOf(track.optJSONObject("artists"))
                .takeIf { it.isNotEmpty() } ?: return@mapNotNull null
            // A missing duration becomes 0.
            val dur = track.optJSONObject("duration")?.optLong("totalMilliseconds") ?: 0L
            SpotifyLibrary.Said(name, artist, album, dur)
        }
    }

    private fun itemOf(content: JSONObject): Item? {
        val d = content.optJSONObject("data") ?: return null
        val uri = d.optString("uri").takeIf(String::isNotEmpty) ?: return null
        // Artist content keeps its name under profile rather than at the top level.
        val name = d.optString("name").ifBlank {
            d.optJSONObject("profile")?.optString("name").orEmpty()
        }
        if (name.isBlank()) return null
        // Any other type name gives null, so the entry is skipped by its caller.
        return when (content.optString("__typename")) {
            "ArtistResponseWrapper" -> Item(
                Kind.ARTIST, uri, name, "artist",
                best(d.optJSONObject("visuals")?.optJSONObject("avatarImage")?.optJSONArray("sources"))
            )
            "AlbumResponseWrapper" -> Item(
                Kind.ALBUM, uri, name,
                artistsOf(d.optJSONObject("artists")).lowercase(),
                best(d.optJSONObject("coverArt")?.optJSONArray("sources"))
            )
            "PlaylistResponseWrapper" -> {
                val owner = d.optJSONObject("ownerV2")?.optJSONObject("data")
                    ?.optString("name").orEmpty()
                // An empty owner, or one equal to "spotify" in any case, is said as "playlist";
                // others as "by" plus the lowercased owner.
                Item(
                    Kind.PLAYLIST, uri, name,
                    if (owner.lowercase() == "spotify" || owner.isEmpty()) "playlist"
                    else "by " + owner.lowercase(),
                    best(d.optJSONObject("images")?.optJSONArray("items")
                        ?.optJSONObject(0)?.optJSONArray("sources"))
                )
            }
            else -> null
        }
    }

    /**
     * Joins non-blank profile names with ", ", e.g. "a, b"; gives an empty string when there are
     * none, which makes albumSongs drop the track.
     */
    private fun artistsOf(artists: JSONObject?): String {
        val items = artists?.optJSONArray("items") ?: return ""
        return (0 until items.length()).mapNotNull {
            items.optJSONObject(it)?.optJSONObject("profile")
                ?.optString("name")?.takeIf(String::isNotBlank)
        }.joinToString(", ")
    }

    /**
     * Picks the widest source, a missing width counting as 0; if that one's url is not https the
     * result is null even when a narrower one is.
     */
    private fun best(sources: JSONArray?): String? {
        val n = sources?.length() ?: 0
        return (0 until n).mapNotNull { sources?.optJSONObject(it) }
            .maxByOrNull { it.optInt("width") }
            ?.optString("url")?.takeIf { it.startsWith("https://") }
    }

    /**
     * Same shape that fromJson and kept read back: a title and an items array per shelf.
     */
    private fun toJson(all: List<Section>): JSONArray = JSONArray(all.map { s ->
        JSONObject()
            .put("title", s.title)
            .put("items", JSONArray(s.items.map { it.json() }))
    })

    private fun fromJson(a: JSONArray): List<Section> =
        (0 until a.length()).mapNotNull { i ->
            val o = a.optJSONObject(i) ?: return@mapNotNull null
            val arr = o.optJSONArray("items") ?: return@mapNotNull null
            val items = (0 until arr.length())
                .mapNotNull { j -> arr.optJSONObject(j)?.let(Item::of) }
            // A missing title becomes an empty string; shelves left with no valid cards are
            // dropped.
            Section(o.optString("title"), items).takeIf { it.items.isNotEmpty() }
        }
}
