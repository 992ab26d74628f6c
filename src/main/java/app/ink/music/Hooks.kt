/*
 * Finds a start offset in milliseconds for the most replayed or most repeated part of a track.
 * replayed posts a video id, pulls heatmap markers out of the reply with MARK and hands them to
 * best. chorus works on its own from timed caption lines. Every path returns null instead of
 * throwing when the data is too thin.
 */
package app.ink.music

object Hooks {
    // heatmap markers in the "next" response: start ms, duration ms, normalized intensity
    private val MARK = Regex("""\"startMillis\"\s*:\s*\"(\d+)\"\s*,\s*\"durationMillis\"\s*:\s*\"(\d+)\"\s*,\s*\"intensityScoreNormalized\"\s*:\s*([0-9.eE-]+)""")

    // the part everyone replays: skip the first 10% of the video, take the highest summed
    // intensity over 3 consecutive marks and start ~2s before it
    fun best(marks: List<Triple<Long, Long, Double>>): Long? {
        // Fewer than ten marks is treated as no usable heatmap.
        if (marks.size < 10) return null
        val t0 = marks.last().let { it.first + it.second }
        // Marks must be sorted by start; if they end at 100000 ms, marks starting before 10000 are
        // dropped.
        val inner = marks.dropWhile { it.first < t0 / 10 }.ifEmpty { return null }
        val w = inner.size - 2
        if (w < 1) return null
        // Window i sums marks i, i+1 and i+2, so the last usable i is the size minus 3.
        val bi = (0..<w).maxByOrNull { inner[it].third + inner[it + 1].third + inner[it + 2].third } ?: return null
        return maxOf(0L, inner[bi].first - 2000)
    }

    fun replayed(videoId: String): Long? = runCatching {
        val body = """{"context":{"client":{"clientName":"WEB","clientVersion":"2.20251110.01.00","hl":"en"}},"videoId":"$videoId"}"""
        val r = http(
            "https://www.youtube.com/youtubei/v1/next?prettyPrint=false", "POST",
            mapOf("Content-Type" to "application/json", "Origin" to "https://www.youtube.com"), body.encodeToByteArray(),
        )
        if (r.code != 200) return@runCatching null
        // Duplicate starts are removed and the marks sorted so best gets the ordered list it
        // relies on.
        val marks = MARK.findAll(r.text).map { Triple(it.groupValues[1].toLong(), it.groupValues[2].toLong(), it.groupValues[3].toDouble()) }.distinctBy { it.first }.sortedBy { it.first }.toList()
        best(marks)
    }.getOrNull()

    // the most repeated caption line (at least 6 chars, from 10s on), started ~1s before its first occurrence
    fun chorus(lines: List<Pair<Long, String>>): Long? {
        val norm = lines.map { (ms, t) -> ms to t.lowercase().filter { it.isLetterOrDigit() || it == ' ' }.trim() }
        val real = norm.filter { it.second.length >= 6 && it.first >= 10_000 }
        val rep = real.groupingBy { it.second }.eachCount()
            .filter { it.value >= 2 }.maxByOrNull { it.value }?.key ?: return null
        return real.first { it.second == rep }.first.let { maxOf(0L, it - 1000) }
    }
}
