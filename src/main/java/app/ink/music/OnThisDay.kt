/*
 * Collects, for each of the past ten years, the songs a user played in a day-wide window around
 * this same moment that many years ago. read builds each window and picks Last.fm or ListenBrainz
 * by the Brought's from value. Each non-empty result becomes a Year, labelled by yearOf.
 */
package app.ink.music

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * “On this day” — what the person played on this exact day in each past year,
 * taken straight from their own history touchstone (listenbrainz / last.fm, the
 * ones that retain dated listens). Each past year that has anything becomes a [Year].
 */
object OnThisDay {

    data class Year(val year: Int, val songs: List<Pair<String, String>>)   // artist, song

    private const val DAY = 24 * 60 * 60 * 1000L

    /** Past years, newest first, up to ten years, each a 24-hour window of music around this calendar day. */
    suspend fun read(b: Brought, lastFmKey: String, now: Long = nowMs(),
                     songs: Int = 30): List<Year> = withContext(Dispatchers.IO) {
        (1..10).mapNotNull { y ->
            // half a day either side, so the 24 hours around this day are gathered
            val center = now - (y * 365.2425 * DAY).toLong()
            // Each step back is an average Gregorian year, so y = 1 moves 31,556,952,000 ms. The
            // bounds are then divided down to seconds for the queries.
            val from = (center - DAY / 2) / 1000
            val to = (center + DAY / 2) / 1000
            // Any network or parsing exception leaves that year empty, so it is dropped instead of
            // failing the whole list.
            val got = runCatching {
                if (b.from == "last.fm") lastFm(b.user, lastFmKey, from, to, songs)
                else listenBrainz(b.user, from, to, songs)
            }.getOrDefault(emptyList())
            if (got.isEmpty()) null else Year(yearOf(center), got.distinct())
        }
    }

    private fun lastFm(user: String, key: String, from: Long, to: Long, n: Int): List<Pair<String, String>> {
        if (key.isEmpty()) return emptyList()
        val j = JSONObject(Curation.get(
            "https://ws.audioscrobbler.com/2.0/?method=user.getrecenttracks" +
                "&user=${urlEncode(user)}&from=$from&to=$to&limit=$n&api_key=$key&format=json"))
        val rt = j.optJSONObject("recenttracks") ?: return emptyList()
        // The track field may be an array or a single object, and both become a list.
        val tracks = rt.optJSONArray("track")?.let { a -> (0 until a.length()).map { a.getJSONObject(it) } }
            ?: rt.optJSONObject("track")?.let { listOf(it) } ?: emptyList()
        // The now-playing entry is skipped.
        return tracks.filter { it.optJSONObject("@attr")?.optString("nowplaying") != "true" }
            .map { it.optJSONObject("artist")?.optString("#text").orEmpty() to it.optString("name") }
            .filter { it.first.isNotBlank() && it.second.isNotBlank() }
    }

    private fun listenBrainz(user: String, from: Long, to: Long, n: Int): List<Pair<String, String>> {
        // Only an upper bound is sent, so twice n listens are fetched. The lower bound is applied
        // below before trimming to n.
        val j = JSONObject(Curation.get(
            "https://api.listenbrainz.org/1/user/${urlEncode(user)}/listens?max_ts=$to&count=${n * 2}"))
        val arr = j.optJSONObject("payload")?.optJSONArray("listens") ?: return emptyList()
        return (0 until arr.length()).map { arr.getJSONObject(it) }
            .filter { it.optLong("listened_at") >= from }
            .map {
                val m = it.optJSONObject("track_metadata")
                (m?.optString("artist_name").orEmpty()) to (m?.optString("track_name").orEmpty())
            }
            .filter { it.first.isNotBlank() && it.second.isNotBlank() }
            .take(n)
    }

    /**
     * Walks from 1970, subtracting 365 or 366 days per year. For example, 400 days leaves 35 after
     * 1970, so the result is 1971.
     */
    private fun yearOf(ms: Long): Int {
        // Gregorian year of a UTC instant, by walking days
        var days = ms / DAY; var y = 1970
        while (true) {
            val yd = if (y % 4 == 0 && (y % 100 != 0 || y % 400 == 0)) 366 else 365
            if (days < yd) return y
            days -= yd; y++
        }
    }
}
