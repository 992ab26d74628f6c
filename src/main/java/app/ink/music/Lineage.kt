/*
 * Looks up where a track comes from and where it went on MusicBrainz, and caches the result as
 * JSON on disk. of normalises the title and artist and checks a cache file named by a SHA-1 of
 * them. On a miss, ask searches, chooses a recording with pick and reduces its relations with
 * recording. When that recording links a work, ask also fetches the work and all of its recordings
 * so that work can derive the original and the covers. read and write turn Of into the cache
 * format and back, so their keys must match; a failed lookup returns null and writes nothing.
 */
package app.ink.music

import java.io.File

import org.json.JSONArray
import org.json.JSONObject

/**
 * Where a song comes from and where it went, looked up on MusicBrainz: the original it covers,
 * later covers, samples both ways and remixes both ways, cached per track on disk.
 */
object Lineage {

    data class Song(val title: String, val artist: String)

    data class Of(
        val original: Song? = null, val covers: List<Song> = emptyList(),
        val samples: List<Song> = emptyList(), val sampledIn: List<Song> = emptyList(),
        val remixOf: List<Song> = emptyList(), val remixes: List<Song> = emptyList(),
    ) {
        /**
         * True only when every field holds its default, which is exactly what Of() produces for
         * missing input or no matching recording.
         */
        val empty get() = original == null && covers.isEmpty() && samples.isEmpty()
            && sampledIn.isEmpty() && remixOf.isEmpty() && remixes.isEmpty()
    }

    /**
     * Intermediate result of recording(): work is a MusicBrainz work id or null, and cover comes
     * from the attributes of the recording's performance relation.
     */
    data class Recording(
        val work: String?, val cover: Boolean,
        val samples: List<Song>, val sampledIn: List<Song>,
        val remixOf: List<Song>, val remixes: List<Song>,
    )

    private const val API = "https://musicbrainz.org/ws/2"
    /**
     * Caps each of samples, sampledIn, remixOf, remixes and covers at five entries.
     */
    private const val MOST = 5

    /**
     * Lineage for a track, cached for thirty days; empty when title or artist is missing,
     * null when the lookup fails.
     */
    fun of(dir: File, title: String, artist: String): Of? {
        val t = bare(title)
        // Only the first credited artist is kept, so "A, B" looks up "A".
        val a = artist.substringBefore(", ").trim()
        // Missing or "unknown" input returns an empty Of at once, with no request and no cache
        // file.
        if (t.isEmpty() || a.isEmpty() || a == "unknown") return Of()
        // The key uses the bare, folded title, so "Song (Live)" and "Song" by the same artist
        // share one cache file.
        val key = (Curation.folded(t) + "\n" + Curation.folded(a)).encodeToByteArray()
        val file = File(dir, "lineage-" + sha1(key).hex())
        // 30 * DAY is 2,592,000,000 ms. The return inside runCatching leaves of on a good parse;
        // an unreadable file falls through to a fresh lookup.
        if (file.exists() && nowMs() - file.lastModified() < 30 * DAY)
            runCatching { return read(file.readText()) }
        // A failed lookup gives null and is not cached. A successful empty Of is cached, so that
        // track is not asked again for thirty days.
        val found = runCatching { ask(t, a) }.getOrNull()
        // A failed write is ignored and the found result is still returned.
        if (found != null) runCatching { dir.mkdirs(); file.writeText(write(found)) }
        return found
    }

    private const val DAY = 86_400_000L

    private fun ask(title: String, artist: String): Of {
        // quoted strips backslashes and double quotes so the title or artist cannot end its quoted
        // phrase early.
        val query = "recording:\"" + quoted(title) + "\" AND artist:\"" + quoted(artist) + "\""
        val hits = Socials.ask("$API/recording/?query=" + urlEncode(query) + "&fmt=json&limit=25")
        // With no acceptable hit the result is an empty Of, which of then caches.
        val recording = pick(hits.toString(), title, artist) ?: return Of()
        val rec = recording(Socials.ask(
            "$API/recording/$recording?inc=work-rels+recording-rels+artist-credits&fmt=json",
        ).toString())
        val works = rec.work?.let { work ->
            val w = Socials.ask("$API/work/$work?inc=recording-rels+artist-rels&fmt=json")
                .toString()
            val all = Socials.ask("$API/recording?work=$work&inc=artist-credits&fmt=json&limit=100")
                .toString()
            work(w, all, artist, rec.cover)
        } ?: (null to emptyList())
        return Of(
            original = works.first,
            covers = works.second,
            samples = rec.samples,
            sampledIn = rec.sampledIn,
            remixOf = rec.remixOf,
            remixes = rec.remixes,
        )
    }

    /**
     * The search reply's best hit for this song: score of 90 or more, no video, the same bare
     * title and the artist among the credits; recordings without a disambiguation first, then
     * the most releases, then the earliest release.
     */
    fun pick(text: String, title: String, artist: String): String? {
        // A reply without a recordings array gives null, the same as having no match.
        val hits = JSONObject(text).optJSONArray("recordings") ?: return null
        val want = Curation.folded(bare(title))
        return (0 until hits.length()).mapNotNull { hits.optJSONObject(it) }
            .filter { it.optInt("score") >= 90 && !it.optBoolean("video") }
            .filter { Curation.folded(bare(it.optString("title"))) == want }
            .filter { it.credited(artist) }
            .sortedWith(
                compareBy<JSONObject> { it.optString("disambiguation").isNotEmpty() }
                    .thenByDescending { it.optJSONArray("releases")?.length() ?: 0 }
                    .thenBy { it.optString("first-release-date").ifEmpty { "9999" } },
            )
            .firstOrNull()?.optString("id")?.takeIf(String::isNotEmpty)
    }

    /** A /recording reply reduced to its work, cover flag, samples and remixes. */
    fun recording(text: String): Recording {
        val relations = JSONObject(text).optJSONArray("relations")
            ?.let { a -> (0 until a.length()).mapNotNull { a.optJSONObject(it) } }.orEmpty()
        // Only the first performance-of-work relation sets both the work id and the cover flag.
        val performance = relations.firstOrNull {
            it.optString("type") == "performance" && it.optString("target-type") == "work"
        }
        val work = performance?.optJSONObject("work")?.optString("id")?.takeIf(String::isNotEmpty)
        val cover = performance?.optJSONArray("attributes")?.let { a ->
            (0 until a.length()).any { a.optString(it) == "cover" }
        } ?: false
        // Forward relations fill samples and remixOf and backward ones fill sampledIn and remixes,
        // following the argument order passed to Recording below.
        fun songs(type: String, forward: Boolean) = relations
            .filter { it.optString("type") == type &&
                it.optString("target-type") == "recording" &&
                (it.optString("direction") == "forward") == forward }
            .mapNotNull { it.optJSONObject("recording") }
            .filterNot { it.optBoolean("video") }
            .map { Song(it.optString("title"), it.credit()) }
            .filter { it.title.isNotBlank() && it.artist.isNotBlank() }
            .distinctBy { Curation.folded(it.title) + "\n" + Curation.folded(it.artist) }
            .take(MOST)
        return Recording(
            work, cover,
            songs("samples material", forward = true), songs("samples material", forward = false),
            songs("remix", forward = true), songs("remix", forward = false),
        )
    }

    /**
     * Original and covers out of a work and its recordings. Only when the song is itself a
     * cover is there an original: the credit with the most non-cover recordings of the work
     * (earliest release on ties), else a writer other than the artist. Covers are the other
     * credits on cover recordings, up to five.
     */
    fun work(
        workText: String, recordingsText: String, artist: String, cover: Boolean,
    ): Pair<Song?, List<Song>> {
        val work = JSONObject(workText)
        val title = work.optString("title")
        val relations = work.optJSONArray("relations")
            ?.let { a -> (0 until a.length()).mapNotNull { a.optJSONObject(it) } }.orEmpty()
        // Maps each recording id the work lists as a performance to whether that relation carries
        // the cover attribute; associate keeps the last entry for a repeated id.
        val covered = relations
            .filter { it.optString("type") == "performance" &&
                it.optString("target-type") == "recording" }
            .associate { it.optJSONObject("recording")?.optString("id").orEmpty() to
                (it.optJSONArray("attributes")?.let { a ->
                    (0 until a.length()).any { a.optString(it) == "cover" }
                } ?: false)
            }
            .filterKeys { it.isNotEmpty() }
        // Composer, writer and lyricist names in relation order, used as the fallback original.
        val writers = relations
            .filter {
                it.optString("target-type") == "artist" &&
                    it.optString("type") in setOf("composer", "writer", "lyricist")
            }
            .mapNotNull { it.optJSONObject("artist")?.optString("name")?.takeIf(String::isNotBlank) }
        val recordings = JSONObject(recordingsText).optJSONArray("recordings")
            ?.let { a -> (0 until a.length()).mapNotNull { a.optJSONObject(it) } }.orEmpty()
            .filterNot { it.optBoolean("video") }
            .filter { it.optString("id") in covered }
        // credits other than the artist, grouped by folded name: most recordings first,
        // then the earliest release
        fun tally(covers: Boolean) = recordings
            .filter { covered[it.optString("id")] == covers }
            .map { it.credit() to it.optString("first-release-date").ifEmpty { "9999" } }
            .filter { it.first.isNotBlank() && !it.first.credited(artist) }
            .groupBy { Curation.folded(it.first) }
            .map { (_, group) -> Triple(group.first().first, group.size, group.minOf { it.second }) }
            .sortedWith(compareByDescending<Triple<String, Int, String>> { it.second }
                .thenBy { it.third })
        // An original is looked for only when this recording is itself marked as a cover.
        val original = if (!cover) null else {
            val writer = tally(covers = false).firstOrNull()?.first
                ?: writers.firstOrNull { !it.credited(artist) }
            writer?.let { Song(title, it) }
        }
        // Covers drop any credit matching the original's artist, so with original "X" an entry "X
        // feat. Y" is left out.
        return original to tally(covers = true).map { it.first }
            .filterNot { original != null && it.credited(original.artist) }
            .take(MOST).map { Song(title, it) }
    }

    /**
     * Joins each name with its joinphrase, e.g. "A" + " & " and "B" gives "A & B"; no credit array
     * gives "".
     */
    private fun JSONObject.credit(): String {
        val credit = optJSONArray("artist-credit") ?: return ""
        return (0 until credit.length()).mapNotNull { credit.optJSONObject(it) }
            .joinToString("") { it.optString("name") + it.optString("joinphrase") }.trim()
    }

    /** The requested artist among the object's credit, by name or the whole joined line. */
    private fun JSONObject.credited(artist: String): Boolean {
        val credit = optJSONArray("artist-credit") ?: return false
        val want = Curation.folded(artist)
        // Any single credit name matching is enough; otherwise the whole joined line must match.
        return (0 until credit.length()).mapNotNull { credit.optJSONObject(it) }
            .any { Curation.folded(it.optString("name")) == want } ||
            Curation.folded(credit()) == want
    }

    /**
     * After Curation.folded, the credit matches when it equals the name or starts with the name
     * followed by " feat", " & " or ", ".
     */
    private fun String.credited(name: String): Boolean {
        val credit = Curation.folded(this)
        val wanted = Curation.folded(name)
        return credit == wanted || credit.startsWith("$wanted feat") ||
            credit.startsWith("$wanted & ") || credit.startsWith("$wanted, ")
    }

    /** The track with its decoration cut, "Song (Live)" or "Song - 2011 Remaster" searches as "Song". */
    fun bare(title: String): String =
        title.replace(Regex("""\s*[(\[][^)\]]*[)\]]"""), "")
            .replace(Regex("""\s+-\s+.*(remaster|version|edit|mono|stereo|live).*$""",
                RegexOption.IGNORE_CASE), "").trim().ifEmpty { title.trim() }

    private fun quoted(s: String) = s.replace("\\", "").replace("\"", "")

    /**
     * Missing cache arrays read as empty lists.
     */
    private fun songs(a: JSONArray?) = a?.let { a -> (0 until a.length()).mapNotNull { a.optJSONObject(it) } }
        .orEmpty().map { Song(it.optString("title"), it.optString("artist")) }

    private fun json(s: List<Song>) = JSONArray().apply {
        s.forEach { put(JSONObject().put("title", it.title).put("artist", it.artist)) }
    }

    /**
     * A missing "original" key reads back as null.
     */
    private fun read(text: String) = JSONObject(text).let {
        Of(
            original = it.optJSONObject("original")?.let { o -> Song(o.optString("title"), o.optString("artist")) },
            covers = songs(it.optJSONArray("covers")),
            samples = songs(it.optJSONArray("samples")),
            sampledIn = songs(it.optJSONArray("sampledIn")),
            remixOf = songs(it.optJSONArray("remixOf")),
            remixes = songs(it.optJSONArray("remixes")),
        )
    }

    private fun write(l: Of) = JSONObject().apply {
        // original is written only when present, so read turns its absence back into null.
        l.original?.let { put("original", JSONObject().put("title", it.title).put("artist", it.artist)) }
        put("covers", json(l.covers))
        put("samples", json(l.samples))
        put("sampledIn", json(l.sampledIn))
        put("remixOf", json(l.remixOf))
        put("remixes", json(l.remixes))
    }.toString()
}
