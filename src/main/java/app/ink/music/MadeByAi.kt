/*
 * Keeps a set of folded artist names, refreshed from a remote CSV when the local copy is missing
 * or over a week old. It flags an artist string when any credited name is on that set and a check
 * supplied by the caller doesn't vouch for it. list loads and remembers the set, credits splits
 * the artist string, and made combines them with a per-name verdict cache. without filters a list
 * through made. The name set and the verdict cache are read and written inside guard.run.
 */
package app.ink.music

import java.io.File

/**
 * A list of artist names flagged as AI-made, downloaded from [SOURCE] at most about weekly into
 * [file] and read locally the rest of the time. Matching is by credit (each name in the artist
 * string, folded, against the list). Verdicts from the caller's check are cached per name for the
 * process. No names means unknown, and unknown flags nothing.
 */
class MadeByAi(private val file: File) {
    private val guard = Guard()
    private var names: Set<String>? = null
    /**
     * Maps a folded name to the caller check's answer for the object's lifetime. A check that
     * throws is stored as false too.
     */
    private val verdicts = HashMap<String, Boolean>()

    private fun list(): Set<String> = guard.run {
        names?.let { return@run it }
        val stale = !file.exists() || nowMs() - file.lastModified() > WEEK
        if (stale) runCatching {
            val r = http(SOURCE)
            // Only a 200 reply that starts with the expected header overwrites the file, so any
            // other reply leaves the old copy in use.
            if (r.code == 200 && r.text.startsWith("artist,")) {
                file.parentFile?.mkdirs(); file.writeText(r.text)
            }
        }
        // Each row keeps the text before its last comma, trimmed, unquoted and folded, so a row
        // "Name, Jr.",3 yields the folded Name, Jr. An unreadable file yields an empty set.
        val read = runCatching { file.readLines() }.getOrDefault(emptyList())
            .drop(1) // header
            .map { Curation.folded(it.substringBeforeLast(',').trim().removeSurrounding("\"")) }
            .filter { it.isNotEmpty() }
            .toSet()
        // an empty first fetch caches nothing, so the next call tries again - a flaky morning
        // can't become a week of unknown
        if (read.isNotEmpty() || !stale) names = read
        read
    }

    /**
     * Splits on commas, &, feat, ft, a standalone x and with, ignoring case. For example, "A feat.
     * B & C" gives A, B and C.
     */
    private fun credits(artist: String): List<String> =
        artist.split(Regex("""\s*(,|&|\bfeat\.?|\bft\.?|\bx\b|\bwith\b)\s*""", RegexOption.IGNORE_CASE))
            .map { it.trim() }.filter { it.isNotEmpty() }

    /** true when a credited name is on the list and [real] doesn't vouch for it; a failing check counts as no. */
    fun made(artist: String, real: (String) -> Boolean): Boolean {
        val list = list()
        if (list.isEmpty()) return false
        for (credit in credits(artist)) {
            val key = Curation.folded(credit)
            if (key !in list) continue
            // The check receives the credit as written, but its verdict is cached under the folded
            // key.
            val rebuttal = guard.run { verdicts[key] }
                ?: runCatching { real(credit) }.getOrDefault(false).also { v -> guard.run { verdicts[key] = v } }
            // Returns at the first listed credit that isn't vouched for, so later credits go
            // unchecked.
            if (!rebuttal) return true
        }
        return false
    }

    /** a list with every flagged credit on it dropped - the post-filter for lists we can't change at the source. */
    fun <T> without(xs: List<T>, artist: (T) -> String, real: (String) -> Boolean): List<T> =
        xs.filterNot { made(artist(it), real) }

    companion object {
        const val SOURCE = "https://lists.example/ai-artists/SpotifyAiArtists.csv"
        private const val WEEK = 7L * 86_400_000L

        /** whether the text says it came from Wikipedia. */
        fun wikipedia(about: String?): Boolean = (about ?: "").contains("From Wikipedia")
    }
}
