/*
 * Turns a searchV2 JSON response into Hit records: songs fetches it through
 * SpotifyCanvas.searchTracks, hits walks the track list, and toHit validates each entry. Invalid
 * entries are dropped instead of failing the search, so fewer Hits than items may return.
 */
package app.ink.music

import org.json.JSONArray
import org.json.JSONObject

/**
 * Live search results -> Hits. searchV2 wraps each track as items[].item.data, artists nest as
 * artists.items[].profile.name, cover art sits width-tagged in data.albumOfTrack.coverArt.sources.
 */
object SpotifySearch {

    fun songs(term: String, pass: SpotifyCanvas.Pass, max: Int = 10): List<Hit> =
        hits(SpotifyCanvas.searchTracks(term, pass, max))

    data class Hit(
        val title: String,
        val artist: String,
        val album: String,
        val ms: Long,
        val art: String?,
        val uri: String)

    /** A search's tracks, flattened. Empty if the response has no track list. */
    fun hits(root: JSONObject): List<Hit> {
        val items = root.optJSONObject("data")?.optJSONObject("searchV2")
            ?.optJSONObject("tracksV2")?.optJSONArray("items") ?: return emptyList()
        return (0 until items.length()).mapNotNull { items.optJSONObject(it)?.optJSONObject("item")?.optJSONObject("data")?.toHit() }
    }

    private fun JSONObject.toHit(): Hit? {
        // Null drops the track unless the uri has the spotify:track: prefix, the name is non-blank
        // and at least one artist name exists.
        val uri = optString("uri").takeIf { it.startsWith("spotify:track:") } ?: return null
        val title = optString("name").ifBlank { return null }
        val arr = optJSONObject("artists")?.optJSONArray("items") ?: return null
        // Blank or missing artist names are skipped, so "Ann" plus a blank name joins to just
        // "Ann".
        val artist = (0 until arr.length()).mapNotNull { arr.optJSONObject(it)?.optJSONObject("profile")?.optString("name")?.takeIf(String::isNotBlank) }
            .joinToString(", ").ifEmpty { return null }
        val album = optJSONObject("albumOfTrack")
        val src = album?.optJSONObject("coverArt")?.optJSONArray("sources")
        // Sources without a width count as 0; a non-https url on the widest tile gives null art,
        // with no fallback to smaller tiles.
        val art = (0 until (src?.length() ?: 0)).mapNotNull { src?.optJSONObject(it) }
            .maxByOrNull { it.optInt("width") }   // largest tile
            ?.optString("url")?.takeIf { it.startsWith("https://") }
        // Missing album name becomes "" and missing duration 0 ms.
        return Hit(title, artist, album?.optString("name") ?: "",
            optJSONObject("duration")?.optLong("totalMilliseconds") ?: 0, art, uri)
    }
}
