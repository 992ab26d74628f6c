/*
 * Ranks mood playlists by how they relate to current chart tracks. Three chart sources are read
 * concurrently, then mood playlists with chart-like titles are dropped. Each remaining playlist's
 * artists are resolved, at most four lookups at a time, before every playlist is scored and the
 * sorted result is published.
 */
package app.ink.music

import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withContext

object CoolLists {
    data class Cool(val list: TubeAlbum, val score: Double)

    /**
     * Replaced wholesale by each completed read and exposed only through the read-only lists view.
     */
    internal val _lists = MutableStateFlow<List<Cool>>(emptyList())
    val lists: StateFlow<List<Cool>> = _lists

    private const val VERSION = 2
    /**
     * Start time of the last completed read, zero until one finishes.
     */
    internal var readAt = 0L

    internal val NEAR = setOf(
        "indie & alternative", "dance & electronic", "folk & acoustic", "rock", "r&b & soul", "jazz",
        "chill", "focus", "feel good", "commute", "sad", "romance", "songwriters & producers",
    )
    // titles that mark chart, hit and activity lists
    internal val CHART = Regex(
        "\\b(hits?|hitlist|top|charts?|trending|viral|biggest|today'?s|hot ?\\d*|billion|greatest|" +
            "best of|throwback|essentials|party|workout|gym|tiktok|anthems)\\b",
        RegexOption.IGNORE_CASE,
    )

    /**
     * If moodPlaylists or scoring throws, the exception escapes and both the list and readAt stay
     * unchanged.
     */
    suspend fun read() = withContext(Dispatchers.IO) {
        val now = System.currentTimeMillis()
        // a failing chart source counts as empty
        val charts = coroutineScope {
            // The three requests run in parallel and their results are concatenated in order,
            // keeping duplicates.
            listOf(
                async { runCatching { SpotifyLists.list("37i9dQZF1DXcBWIGoYBM5M", "", 50, now) }.getOrDefault(emptyList()) },
                async { runCatching { SpotifyLists.list("37i9dQZF1DX0XUsuxWHRQd", "", 50, now) }.getOrDefault(emptyList()) },
                async { runCatching { SpotifyLists.list("37i9dQZF1DX1lVhptIYRda", "", 50, now) }.getOrDefault(emptyList()) },
            ).awaitAll().flatten()
        }

        val yt = InnerTube()
        val found = yt.moodPlaylists(NEAR).filterNot { CHART.containsMatchIn(it.title) }
        val gate = Semaphore(4)
        // A concurrent map, because the parallel async blocks write to it.
        val artistsOf = ConcurrentHashMap<String, List<String>>()
        coroutineScope {
            found.map {
                async {
                    gate.withPermit {
                        // the subtitle names the artists unless it starts with "Playlist";
                        // then the artists of the first tracks stand in
                        val named = it.subtitle.takeIf { s -> !s.startsWith("Playlist") }
                            ?.split(",")
                            ?.map { s -> s.trim() }
                            ?.filter { s -> s.isNotEmpty() }
                        // "A, B ,, C" gives [A, B, C]; an empty result still counts as named, so
                        // the fallback runs only for "Playlist" subtitles.
                        artistsOf[it.id] = named ?: runCatching {
                            // The id always gets exactly one "VL" prefix, and a failed lookup
                            // yields no artists.
                            yt.tracks("VL" + it.id.removePrefix("VL"), 25).flatMap { t -> t.artists }
                        }.getOrDefault(emptyList())
                    }
                }
            }.awaitAll()
        }

        // The sort is stable, so equal scores keep the mood-playlist order.
        val cools = found
            .mapNotNull { i -> tubeAlbum(i)?.let { Cool(it, score(artistsOf[i.id].orEmpty(), charts)) } }
            .sortedByDescending { it.score }
        _lists.value = cools
        readAt = now
        cools
    }

    /** How far a list keeps off the charts: the share of its artists that aren't on them. */
    private fun score(artists: List<String>, charts: List<Curation.Pick>): Double {
        if (artists.isEmpty()) return 0.0
        val on = charts.flatMap { Artists.named(it.artist) }.mapTo(HashSet()) { norm(it) }
        return artists.count { norm(it) !in on }.toDouble() / artists.size
    }
}
