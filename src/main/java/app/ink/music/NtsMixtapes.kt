/*
 * Keeps a list of mixtape channels read from a JSON API. fresh first asks kept, which re-parses
 * the saved raw response with parse, and fetches only when that list is empty or the file is a day
 * old, then parses the reply and saves it. Because the file holds the unparsed reply, the same
 * filtering applies to fresh and saved data.
 */
package app.ink.music

import java.io.File
import org.json.JSONObject

/**
 * NTS mixtape channels: the list comes from the NTS API, is kept on disk
 * and fetched again at most once a day.
 */
object NtsMixtapes {

    private const val LIST = "https://www.nts.live/api/v2/mixtapes"
    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
     */
    private const val DAY = 24 * 60 * 60 * 1000L

    /** One mixtape channel with a direct stream endpoint. */
    data class Mixtape(
        val alias: String,
        val title: String,
        val line: String,    // the subtitle
        val about: String,   // the description, used when there is no subtitle
        val stream: String,  // the audio stream endpoint
        val art: String,     // cover URL, may be empty
    ) {
        /**
         * Built from the alias alone, so alias "x" gives "snts-x". Since parse keeps aliases
         * unique, ids are unique within one list.
         */
        val id: String get() = "snts-$alias"

        /** The station name. */
        val name: String get() = "NTS $title"

        /** Subtitle, or description when empty, trimmed, lowercased, trailing '.' stripped. */
        val said: String
            get() = (line.ifEmpty { about }).trim().removeSuffix(".").lowercase()
    }

    /**
     * Reads the mixtapes from an API response. Entries without alias, title
     * or an http stream endpoint are dropped; any error gives an empty list.
     */
    fun parse(text: String): List<Mixtape> {
        return runCatching {
            // runCatching is inline, so this return leaves parse itself with an empty list when
            // "results" is absent.
            val results = JSONObject(text).optJSONArray("results") ?: return emptyList()
            (0 until results.length())
                .mapNotNull { results.optJSONObject(it) }
                .mapNotNull { o ->
                    val alias = o.optString("mixtape_alias").trim()
                    val title = o.optString("title").trim()
                    val stream = o.optString("audio_stream_endpoint").trim()
                    // optString gives "" for missing keys, so absent fields fail these checks;
                    // "https" also passes the prefix test.
                    if (alias.isEmpty() || title.isEmpty() || !stream.startsWith("http")) {
                        null
                    } else if (stream.lowercase().contains(".m3u8")) {
                        // HLS streams are skipped.
                        null
                    } else {
                        // Art prefers the medium-large picture, then the large one; with no media
                        // object it is "".
                        val media = o.optJSONObject("media")
                        Mixtape(
                            alias = alias,
                            title = title,
                            line = o.optString("subtitle").trim(),
                            about = o.optString("description").trim(),
                            stream = stream,
                            art = media?.optString("picture_medium_large")
                                ?.ifEmpty { media.optString("picture_large") }
                                .orEmpty(),
                        )
                    }
                }
                .distinctBy { it.alias }
        }.getOrDefault(emptyList())
    }

    /** What is on disk. */
    fun kept(file: File): List<Mixtape> = runCatching {
        // An unreadable file also yields an empty list.
        if (file.isFile) parse(file.readText()) else emptyList()
    }.getOrDefault(emptyList())

    /**
     * The list to show: what is on disk while it is less than a day old,
     * otherwise a fresh fetch, which is saved; a failed or empty response
     * leaves what is on disk.
     */
    fun fresh(file: File): List<Mixtape> {
        val kept = kept(file)
        // An empty or missing file always forces a fetch. Otherwise a file modified 23 hours ago
        // is returned as is, and one modified 25 hours ago is fetched again.
        if (kept.isNotEmpty() && nowMs() - file.lastModified() < DAY) return kept
        val text = runCatching {
            val r = http(
                LIST,
                headers = mapOf(
                    "User-Agent" to "ink music/0.1 (+https://player.example; contact@player.example)",
                    "Accept" to "application/json",
                ),
                connectTimeout = 8_000,
                readTimeout = 15_000,
            )
            // Any status other than 200, or a thrown error, counts as no response.
            if (r.code == 200) r.text else null
        }.getOrNull()
        val shelf = text?.let(::parse).orEmpty()
        if (shelf.isEmpty()) {
            return kept
        }
        runCatching {
            file.parentFile?.mkdirs()
            // text cannot be null here, since a non-empty shelf needs parsed text. A failed write
            // is ignored, and the fetched list is still returned.
            Keep.write(file, text!!)
        }
        return shelf
    }
}
