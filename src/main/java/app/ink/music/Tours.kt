/*
 * Collects an artist's upcoming shows from Ticketmaster's event search and from the concerts in
 * the artist's Spotify overview, and filters them by distance from a place. ticketmaster and
 * spotify each produce Show lists; merge drops repeats and sorts them by day. placed fills in
 * missing coordinates by geocoding city names through a cache the caller owns, and near keeps the
 * shows within a radius. ticketmasterKey must be set before ticketmaster returns anything, and
 * trace receives at most one sample Spotify concert, because traced is never reset. Shows
 * round-trip through JSON with json/of and write/read.
 */
package app.ink.music

import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt
import org.json.JSONArray
import org.json.JSONObject

/** Upcoming shows from Ticketmaster and Spotify, and which of them are near a place. */
object Tours {

    /**
     * Operation name that spotify sends through ask to fetch the artist overview.
     */
    private const val OVERVIEW = "queryArtistOverview"

    /**
     * day is kept as yyyy-mm-dd text, so plain string sorting orders shows by date; lat and lon
     * stay null when unknown, and near skips such shows.
     */
    data class Show(
        val artist: String,
        val day: String,          // yyyy-mm-dd
        val venue: String,
        val city: String,
        val country: String,
        val url: String,
        val lat: Double? = null,
        val lon: Double? = null
    ) {
        /**
         * Coordinate keys are left out when null, so of reads them back as NaN and turns them into
         * null again.
         */
        fun json(): JSONObject =
            JSONObject().put("artist", artist).put("day", day).put("venue", venue)
                .put("city", city).put("country", country).put("url", url)
                .also { if (lat != null) it.put("lat", lat) }
                .also { if (lon != null) it.put("lon", lon) }
        companion object {
            /**
             * Never throws on missing keys: text fields fall back to optString's empty default,
             * and missing coordinates become null.
             */
            fun of(o: JSONObject) = Show(
                o.optString("artist"), o.optString("day"), o.optString("venue"),
                o.optString("city"), o.optString("country"), o.optString("url"),
                o.optDouble("lat").takeUnless { it.isNaN() },
                o.optDouble("lon").takeUnless { it.isNaN() }
            )
        }
    }

    data class Place(val name: String, val lat: Double, val lon: Double) {
        fun json(): JSONObject = JSONObject().put("name", name).put("lat", lat).put("lon", lon)
        companion object {
            // Yields null instead of throwing when any field is missing or not numeric.
            fun of(o: JSONObject) =
                runCatching { Place(o.getString("name"), o.getDouble("lat"), o.getDouble("lon")) }.getOrNull()
        }
    }

    /** City search through Open-Meteo's geocoder. */
    fun cities(name: String): List<Place> = citiesOrNull(name) ?: emptyList()

    /** The results, or null when the geocoder didn't answer or the lookup failed. */
    fun citiesOrNull(name: String): List<Place>? = runCatching {
        // The returns inside the runCatching lambda leave citiesOrNull itself, so a name shorter
        // than two characters after trimming gives an empty list without a request.
        if (name.trim().length < 2) return emptyList()
        val r = http(
            "https://geocoding-api.open-meteo.com/v1/search?name=${urlEncode(name.trim())}" +
                "&count=8&language=en&format=json"
        )
        // Null here, unlike an empty list, means "unknown"; placed relies on that difference to
        // avoid caching a failed lookup.
        if (r.code != 200) return null
        // A reply without a results array means no city matched.
        val arr = JSONObject(r.text).optJSONArray("results") ?: return emptyList()
        (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            // Builds labels such as "Berlin, DE" from name "Berlin", admin1 "Berlin" and code
            // "de": distinct drops the repeated region, and blanks are skipped.
            val said = listOf(o.optString("name"), o.optString("admin1"), o.optString("country_code").uppercase())
                .filter { it.isNotBlank() }.distinct().joinToString(", ")
            // getDouble throws on a missing coordinate, which turns the whole lookup into null
            // through runCatching.
            Place(said, o.getDouble("latitude"), o.getDouble("longitude"))
        }
    }.getOrNull()

    /** Great-circle distance in kilometres. */
    fun km(aLat: Double, aLon: Double, bLat: Double, bLon: Double): Double {
        val dLat = Math.toRadians(bLat - aLat)
        val dLon = Math.toRadians(bLon - aLon)
        val h = sin(dLat / 2).let { it * it } +
            cos(Math.toRadians(aLat)) * cos(Math.toRadians(bLat)) * sin(dLon / 2).let { it * it }
        // Haversine formula, where 12742 is twice a 6371 km Earth radius; one degree of latitude
        // apart gives about 111 km.
        return 12742.0 * atan2(sqrt(h), sqrt(1 - h))
    }

    /**
     * Shows without both coordinates are dropped, and the default radius is 160 km; the result is
     * sorted by day.
     */
    fun near(shows: List<Show>, place: Place, within: Double = 160.0): List<Show> =
        shows.filter { it.lat != null && it.lon != null &&
            km(place.lat, place.lon, it.lat!!, it.lon!!) <= within }
            .sortedBy { it.day }

    /** All shows once per artist, day and city, by date. */
    fun merge(vararg lists: List<Show>): List<Show> =
        lists.flatMap { it }.distinctBy { "${Search.fold(it.artist)}|${it.day}|${Search.fold(it.city)}" }
            .sortedBy { it.day }

    /** Same name once folded, or one name is the other followed by more words. */
    private fun sameArtist(found: String, artist: String): Boolean {
        // An empty folded name never matches. "X Y" matches "X" through the space check, but "XY"
        // does not.
        val a = Search.fold(found); val b = Search.fold(artist)
        return a.isNotEmpty() && (a == b || a.startsWith("$b ") || b.startsWith("$a "))
    }

    /** Ticketmaster events the artist is billed on; empty without a key or on any failure. */
    fun ticketmaster(artist: String): List<Show> {
        // A blank key returns before any request is made.
        val key = ticketmasterKey.ifBlank { return emptyList() }
        return runCatching {
            val r = http("https://app.ticketmaster.com/discovery/v2/events.json?apikey=$key" +
                "&keyword=${urlEncode(artist)}&classificationName=music&size=100&sort=date,asc",
                connectTimeout = 8000, readTimeout = 12000)
            // Returns inside runCatching leave ticketmaster, and any exception becomes an empty
            // list.
            if (r.code != 200) return emptyList()
            val events = JSONObject(r.text).optJSONObject("_embedded")?.optJSONArray("events") ?: return emptyList()
            (0 until events.length()).mapNotNull { events.optJSONObject(it) }.mapNotNull { e ->
                val them = e.optJSONObject("_embedded")?.optJSONArray("attractions")
                // Keyword search also returns events that merely mention the name, so only events
                // whose attractions include a matching name are kept.
                val headlines = them?.let { (0 until it.length()).any { i ->
                    sameArtist(it.optJSONObject(i)?.optString("name").orEmpty(), artist) } } ?: false
                if (!headlines) return@mapNotNull null
                // Events without a local start date are dropped, because day is needed for sorting
                // and merging.
                val day = e.optJSONObject("dates")?.optJSONObject("start")?.optString("localDate")
                    ?.ifEmpty { null } ?: return@mapNotNull null
                // Only the first venue is used; its coordinates arrive as strings, and text that
                // doesn't parse becomes null.
                val venue = e.optJSONObject("_embedded")?.optJSONArray("venues")?.optJSONObject(0)
                val loc = venue?.optJSONObject("location")
                // The searched name is stored instead of the listed one, so merge folds every
                // source's shows under the same artist key.
                Show(artist, day, venue?.optString("name").orEmpty(),
                    venue?.optJSONObject("city")?.optString("name").orEmpty(),
                    venue?.optJSONObject("country")?.optString("countryCode").orEmpty(),
                    e.optString("url"),
                    loc?.optString("latitude")?.toDoubleOrNull(), loc?.optString("longitude")?.toDoubleOrNull())
            }
        }.getOrDefault(emptyList())
    }

    private fun ask(operation: String, vars: JSONObject, pass: SpotifyCanvas.Pass): JSONObject =
        SpotifyQueries.ask(operation, vars, pass)

    /** The artist's uri through a track search: the first credited artist whose name matches. */
    fun spotifyArtist(artist: String, pass: SpotifyCanvas.Pass): String? {
        // Tracks are searched instead of artists, and the results are scanned in order, so the
        // first credited artist that matches wins.
        val hits = SpotifyCanvas.searchTracks(artist, pass).optJSONObject("data")
            ?.optJSONObject("searchV2")?.optJSONObject("tracksV2")
            ?.optJSONArray("items") ?: return null
        for (i in 0 until hits.length()) {
            val artists = hits.optJSONObject(i)?.optJSONObject("item")?.optJSONObject("data")
                ?.optJSONObject("artists")?.optJSONArray("items") ?: continue
            for (j in 0 until artists.length()) {
                val a = artists.optJSONObject(j) ?: continue
                val name = a.optJSONObject("profile")?.optString("name").orEmpty()
                if (sameArtist(name, artist)) {
                    val uri = a.optString("uri")
                    // A matching name whose uri lacks the artist prefix doesn't end the scan.
                    if (uri.startsWith("spotify:artist:")) return uri
                }
            }
        }
        return null
    }

    /** Every value under one key name, at any depth, whatever its type. */
    private fun under(o: Any?, name: String, out: MutableList<Any> = ArrayList()): MutableList<Any> {
        // Depth-first walk: a matching value is recorded and then searched too, so nested keys
        // with the same name are also collected into the shared out list.
        when (o) {
            is JSONObject -> {
                o.keys().forEach { k ->
                    val v = o.opt(k); if (k == name && v != null) out.add(v)
                    under(v, name, out)
                }
            }
            is JSONArray -> for (i in 0 until o.length()) under(o.opt(i), name, out)
        }
        return out
    }

    /**
     * First tries text fields of a nested date object, then top-level fields whose fifth character
     * is '-', so only year-first text counts; a value like yyyy-mm-ddThh:mm is cut to yyyy-mm-dd.
     */
    private fun dayOf(c: JSONObject): String? {
        c.optJSONObject("date")?.let { d ->
            listOf("isoString", "startDateIsoString", "date").map { d.optString(it) }
                .firstOrNull { it.length >= 10 }?.let { return it.take(10) }
        }
        return listOf("startDateIsoString", "startDate", "date", "dateTime")
            .map { c.optString(it) }.firstOrNull { it.length >= 10 && it[4] == '-' }?.take(10)
    }

    /** Concerts listed in the artist's Spotify overview. */
    fun spotify(artist: String, pass: SpotifyCanvas.Pass): List<Show> {
        // Without an artist uri, the overview isn't requested.
        val uri = spotifyArtist(artist, pass) ?: return emptyList()
        val root = ask(OVERVIEW,
            JSONObject().put("uri", uri).put("locale", "").put("includePrerelease", false), pass)
        // "concerts" holds either an object with "items" or a plain array.
        val lists = under(root, "concerts").flatMap {
            // Values of any other shape under "concerts" are ignored.
            val arr = (it as? JSONObject)?.optJSONArray("items") ?: it as? JSONArray ?: return@flatMap emptyList()
            (0 until arr.length()).mapNotNull { i -> arr.optJSONObject(i) }
        }
        // Rows may wrap their fields in "data"; otherwise the row itself is read.
        val items = lists.map { it.optJSONObject("data") ?: it }
        // Only the first non-empty result is ever traced, because traced stays true afterwards.
        if (!traced && items.isNotEmpty()) {
            traced = true
            trace?.invoke("a concert on spotify: " + items.first().toString().take(1500))
        }
        return items.mapNotNull { c ->
            val day = dayOf(c) ?: return@mapNotNull null
            val venue = c.optJSONObject("venue")
            // Location and coordinates are looked for both under the venue and on the row itself.
            val loc = venue?.optJSONObject("location") ?: c.optJSONObject("location")
            val coords = loc?.optJSONObject("coordinates") ?: venue?.optJSONObject("coordinates")
            // A partner ticket link found anywhere in the row wins over the Spotify concert page.
            val partner = under(c, "url").filterIsInstance<String>()
                .firstOrNull { it.startsWith("http") && !it.contains("spotify.com") }
            val id = c.optString("uri").substringAfterLast(':')
            // A row without a partner link or a uri id has no usable link and is dropped.
            val url = partner ?: if (id.isEmpty()) return@mapNotNull null
                else "https://open.spotify.com/concert/$id"
            // The venue name falls back to the location name. The city uses the location name only
            // when a venue object exists. The country is always left empty.
            Show(artist, day,
                venue?.optString("name")?.ifBlank { null } ?: loc?.optString("name").orEmpty(),
                loc?.optString("city")?.ifBlank { null } ?: if (venue != null) loc?.optString("name").orEmpty() else "",
                "", url,
                coords?.optDouble("latitude")?.takeUnless { it.isNaN() },
                coords?.optDouble("longitude")?.takeUnless { it.isNaN() })
        }
    }

    /** Fills in coordinates from the city name for shows without them; lookups are
     *  kept in [known] as "lat,lon", or "" when the city wasn't found. */
    fun placed(shows: List<Show>, known: MutableMap<String, String>): List<Show> =
        shows.map { s ->
            if (s.lat != null || s.city.isBlank()) return@map s
            // Folded city names key the cache, so a city repeated across shows or calls is looked
            // up once.
            val key = Search.fold(s.city)
            val coords = known[key] ?: run {
                // A failed lookup leaves the show unchanged and caches nothing, so it is retried
                // on a later call; a lookup with no results caches "".
                val top = citiesOrNull(s.city) ?: return@map s
                (top.firstOrNull()?.let { "${it.lat},${it.lon}" } ?: "").also { known[key] = it }
            }
            // A cached "" splits into a single part, so known misses leave the show unchanged.
            val parts = coords.split(",")
            if (parts.size != 2) s else s.copy(lat = parts[0].toDoubleOrNull(), lon = parts[1].toDoubleOrNull())
        }

    /**
     * Volatile so a key set on one thread is seen by requests running on others.
     */
    @Volatile var ticketmasterKey: String = ""

    /**
     * Optional sink that receives one sample Spotify concert row, cut to 1500 characters.
     */
    @Volatile var trace: ((String) -> Unit)? = null
    @Volatile private var traced = false

    fun write(shows: List<Show>) = JSONArray(shows.map { it.json() }).toString()
    /**
     * Malformed text gives an empty list instead of throwing.
     */
    fun read(text: String) =
        runCatching { JSONArray(text).let { a -> (0 until a.length()).map { Show.of(a.getJSONObject(it)) } } }
            .getOrDefault(emptyList())
}
