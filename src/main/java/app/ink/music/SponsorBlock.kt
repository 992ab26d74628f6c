/*
 * Fetches a video's music_offtopic skip segments from the SponsorBlock API and caches them per
 * video ID. Only the first four hex characters of the ID's SHA-256 hash are sent, so the response
 * may list several videos and the matching entry is picked out locally. Segments come back as
 * millisecond ranges sorted by start.
 */
package app.ink.music

import org.json.JSONArray

// Сегменты «не музыка» (music_offtopic) из SponsorBlock.
object SponsorBlock {
    /**
     * Every read and write is under this map's lock, but the request runs outside it, so two
     * concurrent misses may both fetch.
     */
    private val cache = HashMap<String, List<LongRange>>()
    fun notMusic(video: String): List<LongRange> {
        // A cached empty list also counts as a hit.
        synchronized(cache) { cache[video]?.let { return it } }
        val hash = sha256(video.encodeToByteArray()).hex()
        // Any exception, such as a network error or malformed JSON, returns an empty list without
        // caching it, so the next call retries.
        val segs = runCatching {
            val r = http(
                "https://sponsor.ajay.app/api/skipSegments/${hash.take(4)}" +
                        "?categories=${urlEncode("""["music_offtopic"]""")}",
                headers = mapOf("User-Agent" to "ink music"),
                connectTimeout = 5000, readTimeout = 8000)
            // A 404 is cached as an empty list.
            if (r.code == 404) return@runCatching emptyList<LongRange>()
            // Прочие ответы не 2xx не кэшируются
            if (r.code !in 200..299) return emptyList()
            val all = JSONArray(r.text)
            val entry = (0 until all.length()).map { all.getJSONObject(it) }
                .firstOrNull { it.optString("videoID") == video }
                ?: return@runCatching emptyList<LongRange>()
            entry.optJSONArray("segments")
                ?.let { a -> (0 until a.length()).map { a.getJSONObject(it) } }
                ?.filter {
                    // A segment with no actionType is treated as "skip".
                    it.optString("category") == "music_offtopic" &&
                            it.optString("actionType", "skip") == "skip"
                }
                ?.mapNotNull { s ->
                    val seg = s.optJSONArray("segment") ?: return@mapNotNull null
                    // Seconds become truncated milliseconds, e.g. 12.5 gives 12500.
                    val a = (seg.optDouble(0) * 1000).toLong()
                    val b = (seg.optDouble(1) * 1000).toLong()
                    // Слишком короткие сегменты (< 1.5 с) отбрасываются
                    if (b - a >= 1500) a..b else null
                }
                ?.sortedBy { it.first }
                ?: emptyList()
        }.getOrElse { return emptyList() }
        synchronized(cache) { cache[video] = segs }
        return segs
    }
}
