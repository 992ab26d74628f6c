/*
 * Finds timed lyrics for a song and keeps every answer as files in a cache folder. Each file is
 * named by a SHA-1 of the first listed artist and the title, with a suffix per source: .own,
 * .file, .bl2, .lrc, .txt, .yt and .under. of() checks the kept words first, then the track's own
 * words, then online(). online() asks BetterLyrics.of, then reads a saved .lrc, then asks LRCLIB
 * through ask(), and falls back to tube(). All text goes through parse() or plain() to become
 * Lines. start() must run first to load the switch and the under-line mode from disk; the screen
 * watches on, under and changed.
 */
package app.ink.music

import java.io.File
import java.io.FileNotFoundException
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Synced lyrics, sources in order:
 *
 *   1. a `.own` file - the one you typed. Wins over everything, and nothing overwrites it.
 *   2. the server or the audio file's tags. Some files already carry their words.
 *   3. BetterLyrics - timed per word. This is what produces the karaoke highlight.
 *   4. LRCLIB - line-timed only, so it is the fallback and not the default.
 *   5. YouTube Music, for the track LRCLIB had nothing for.
 */
object Lyrics {

    /**
     * Starts true; start() sets it from whether the lyrics-off file exists, and toggle() flips it.
     */
    private val _on = MutableStateFlow(true)
    val on: StateFlow<Boolean> = _on
    private val dir = File(Home.cache, "lyrics")
    /**
     * Only its existence matters: off means the file is there, and it is written empty.
     */
    private val off = File(Home.dir, "lyrics-off")
    /**
     * Maps "first artist|title" to the epoch millisecond before which LRCLIB is not asked again.
     * Only a null from ask() sets it, for one minute, and it lives in memory only.
     */
    private val retry = java.util.concurrent.ConcurrentHashMap<String, Long>()

    /** Shift the highlight. */
    const val LEAD = 250L

    /**
     * What sits under the sung line. Nothing, by default.
     *
     * "How it sounds" is the romanisation: what the voice makes of the alphabet. Not what the
     * words mean.
     */
    const val UNDER_NOTHING = "nothing"
    const val UNDER_ENGLISH = "english"
    const val UNDER_SOUND = "how it sounds"
    /**
     * start() accepts a saved mode only if it is in this list, so an unknown saved value falls
     * back to nothing.
     */
    val UNDERS = listOf(UNDER_NOTHING, UNDER_ENGLISH, UNDER_SOUND)

    /**
     * Read at start from lyrics-under and written back by under(what).
     */
    val under: MutableStateFlow<String> = MutableStateFlow(UNDER_NOTHING)
    private val underFile = File(Home.dir, "lyrics-under")

    /**
     * The flow changes first; a failed write is ignored, so the choice then lasts only until the
     * next start().
     */
    fun under(what: String) {
        under.value = what
        runCatching { underFile.writeText(what) }
    }

    /** What actually goes under this line, or nothing when it only repeats the line. */
    fun underOf(l: Line): String {
        // Any value other than the two named modes gives an empty string.
        val got = when (under.value) {
            UNDER_SOUND -> l.roman
            UNDER_ENGLISH -> l.translation
            else -> ""
        }
        // A soundalike of itself says nothing.
        return if (got.equals(l.words, ignoreCase = true)) "" else got
    }

    /** The signal to redo the screen: your words changed, not the song. */
    val changed: MutableStateFlow<Int> = MutableStateFlow(0)
    /**
     * A missing or unreadable under file leaves the mode at nothing; a missing off file leaves
     * lyrics on.
     */
    fun start() {
        _on.value = !off.exists()
        under.value = runCatching { underFile.readText().trim() }.getOrNull()
            ?.takeIf { it in UNDERS } ?: UNDER_NOTHING
    }
    /**
     * The flow flips first and disk only mirrors it. Turning on deletes the marker and turning off
     * writes it empty. Disk errors are swallowed, so the in-memory flag still changes.
     */
    fun toggle() { _on.value = !_on.value
        // Kept on disk.
        runCatching { if (_on.value) off.delete() else off.writeText("") }
    }

    /** What the API found for a search. */
    data class Hit(val title: String, val artist: String, val album: String,
        val seconds: Long, val synced: String, val plain: String)

    /**
     * Only the text before the first comma of the artist counts, so "A, B" and "A" with the same
     * title share one cache base of 40 hex characters.
     */
    private fun baseOf(artist: String, title: String): File =
        File(dir, sha1("${artist.split(',').first().trim()}|$title"))

    /**
     * Your own words, kept. Kept to the song rather than the file.
     */
    fun keep(artist: String, title: String, words: String) {
        /**
         * Uses the same base as of(), so what is kept here is exactly what of() reads first.
         */
        val base = baseOf(artist, title)
        val own = File("${base.path}.own")
        // Blank takes it away.
        runCatching {
            if (words.isBlank()) own.delete()
            else { dir.mkdirs(); own.writeText(words.trim()) }
        }
        /**
         * Bumped on every call, blank or not, so observers read the song's words again.
         */
        changed.value++
    }

    /** The words somebody kept. */
    fun own(artist: String, title: String): String? =
        runCatching { File("${baseOf(artist, title).path}.own").readText() }.getOrNull()

    /** Search LRCLIB by hand. */
    suspend fun search(query: String): List<Hit>? = withContext(Dispatchers.IO) {
        // Any network failure, timeout or error status gives null, meaning the search could not be
        // made. An empty list means no hit had words.
        val body = runCatching { get("https://lrclib.net/api/search?q=" + java.net.URLEncoder.encode(query.trim(), "UTF-8")) }
            .getOrNull() ?: return@withContext null
        // A body that is not a JSON array also gives null.
        val a = runCatching { org.json.JSONArray(body) }.getOrNull() ?: return@withContext null
        (0 until a.length()).mapNotNull { a.optJSONObject(it) }.map { o ->
            fun str(k: String) = o.optString(k).takeIf { it != "null" } ?: ""
            // For a JSON null, optString gives the text "null", which str turns into empty. The
            // duration is in seconds and is truncated to whole seconds, or is 0 when absent.
            Hit(str("trackName"), str("artistName"), str("albumName"),
                o.optDouble("duration", 0.0).toLong(),
                str("syncedLyrics"), str("plainLyrics"))
        }.filter { it.synced.isNotBlank() || it.plain.isNotBlank() }
    }

    /**
     * Tracks with no file give empty, not null, so of() saves an empty .file and never reads them
     * again. A failed local read also gives empty.
     */
    private fun fileWords(t: Song): String? {
        // Stations, episodes and YouTube tracks have no file to read words from.
        if (t.station || t.episode || t.tube) return ""
        // For server tracks, the offline copy's tags are read only when Server.lyrics gives null.
        return if (t.server) Server.lyrics(t) ?: Offline.file(t.id)?.let { it.inputStream().buffered().use(TagWords::read) }
        else runCatching { java.io.File(t.path).inputStream().buffered().use(TagWords::read) }.getOrNull() ?: ""
    }

    /**
     * Returns timed lines, untimed lines with at -1, an empty list, or null when online() was held
     * back or turned away.
     */
    suspend fun of(t: Song): List<Line>? = withContext(Dispatchers.IO) {
        val base = baseOf(t.artist, t.title)
        // Yours wins. Checked first, and nothing below is allowed to overwrite it.
        //
        // Not parsed, when it does not parse. A track with no timecodes is still plain words.
        val kept = runCatching { File("${base.path}.own").readText() }.getOrNull()
        // An .own file that exists but is empty gives an empty list from both parse and plain, so
        // it still hides every other source.
        if (kept != null) return@withContext parse(kept).takeIf { it.isNotEmpty() } ?: plain(kept)
        // Words read from the track itself, kept once read.
        val local = File("${base.path}.file")
        // A null from fileWords saves nothing, so it is tried again next time. Any string, even
        // empty, is saved and stops later reads of the track.
        if (!local.exists())
            runCatching { fileWords(t) }.getOrNull()
                ?.let { runCatching { dir.mkdirs(); local.writeText(it) } }
        // A missing .file reads as an empty string here.
        val tag = runCatching { local.readText() }.getOrDefault("")
        val embedded = parse(tag)
        // Timed words in the file need no asking.
        if (embedded.isNotEmpty()) return@withContext embedded
        // Known, but not as lines: the file's plain words, when nothing timed was found.
        val flat = online(t, base)
        // The tag's plain words are used only when the online answer is null or empty. A non-empty
        // untimed online answer wins over them.
        if (flat.isNullOrEmpty() && tag.isNotBlank()) plain(tag) else flat
    }

    /**
     * The sibling files are: .lrc for saved LRC text, .txt for LRCLIB plain words, .yt marking
     * that YouTube Music was asked, .bl2 marking that BetterLyrics answered, and .under for
     * translations.
     */
    private suspend fun online(t: Song, base: File): List<Line>? {
        // Same text that baseOf hashes, so the retry key and the cache base stay in step.
        val key = "${t.artist.split(',').first().trim()}|${t.title}"
        val lrc = File("${base.path}.lrc")
        val asked = File("${base.path}.yt")
        val better = File("${base.path}.bl2")
        val translated = File("${base.path}.under")
        // duration is in milliseconds. A track under one second, or of unknown length, skips
        // BetterLyrics.
        val seconds = t.duration / 1000
        // BetterLyrics first, asked once per track.
        if (!better.exists() && seconds > 0) {
            // Only the first listed artist and the whole-second length are sent.
            val timed = BetterLyrics.of(t.title, t.artist.split(',').first().trim(), seconds,
                "ink music/0.1 (+https://player.example; contact@player.example)")
            // The marker is written for any answer, even an empty one. A null leaves no marker, so
            // BetterLyrics is asked again next time.
            if (timed != null) runCatching { dir.mkdirs(); better.writeText("") }
            // An empty answer is an answer, and is not asked for again.
            if (!timed.isNullOrEmpty()) {
                val lines = timed.map { Line(it.at, it.words, it.parts, it.translation, it.roman) }
                // The translation and romanisation are kept beside the lines.
                runCatching {
                    // Saved as enhanced LRC, so a later call takes the .lrc branch and parse()
                    // gives back the same word timing.
                    lrc.writeText(lrcOf(lines))
                    if (lines.any { it.translation.isNotEmpty() || it.roman.isNotEmpty() }) {
                        val arr = org.json.JSONArray(lines.map {
                            // Keyed by the line's time in milliseconds, which withUnder matches
                            // against the reparsed times.
                            org.json.JSONObject().put("at", it.at).put("en", it.translation).put("ro", it.roman)
                        })
                        translated.writeText(arr.toString())
                    }
                }
                // Returned directly, with translation and romanisation already on each line.
                return lines
            }
        }
        // Answered before and that was kept.
        if (lrc.exists()) runCatching { lrc.readText() }.getOrNull()?.let { words ->
            // LRCLIB knew nothing when it was asked: YouTube Music is asked, once.
            if (words.isBlank() && !asked.exists()) tube(t, lrc, asked)
                ?.takeIf { it.isNotEmpty() }?.let { return it }
            // The saved lines, or the saved plain words.
            return withUnder(parse(words), translated).ifEmpty { plain(File("${base.path}.txt")) }
        }
        // Too soon after being turned away to ask again.
        retry[key]?.takeIf { it > System.currentTimeMillis() }?.let { return null }

        // Length is sent in whole seconds, as with BetterLyrics.
        val got = ask(t.artist.split(',').first().trim(), t.title, t.album, t.duration / 1000)
        if (got == null) {
            // A minute before LRCLIB may be asked again in this run.
            retry[key] = System.currentTimeMillis() + 60_000
            // Turned away: YouTube Music instead.
            return tube(t, lrc, asked)?.takeIf { it.isNotEmpty() }
        }
        // Both texts are saved even when blank, so the next call takes the .lrc branch and LRCLIB
        // is not asked again for this song.
        runCatching { dir.mkdirs(); lrc.writeText(got.first); File("${base.path}.txt").writeText(got.second) }
        // Nothing timed on LRCLIB: try YouTube Music.
        if (got.first.isBlank()) {
            val made = tube(t, lrc, asked)
            if (made?.isNotEmpty() == true) return made
        }
        // Timed lines if any, otherwise the plain text. An instrumental answer gives two blanks
        // and so an empty list.
        return parse(got.first).ifEmpty { plain(got.second) }
    }

    /** The translation on whichever line is nearer in time. */
    private fun withUnder(lines: List<Line>, f: File): List<Line> {
        if (!f.exists()) return lines
        val by = runCatching {
            val a = org.json.JSONArray(f.readText())
            (0 until a.length()).associate {
                val o = a.getJSONObject(it)
                // If two entries share a time, the later one replaces the earlier in the map.
                o.getLong("at") to (o.optString("en") to o.optString("ro"))
            }
        }.getOrNull() ?: return lines
        // Within ten milliseconds: the saved lines are written to the hundredth of a second.
        fun near(times: List<Long>, at: Long): Long? =
            times.minByOrNull { Math.abs(it - at) }?.takeIf { Math.abs(it - at) <= 10L }
        // For example, a line at 61237 ms is written as 01:01.24 and read back about 3 ms away,
        // inside the window.
        val times = by.keys.sorted()
        return lines.map { l ->
            val (en, ro) = near(times, l.at)?.let(by::get) ?: return@map l
            l.copy(translation = en, roman = ro)
        }
    }

    /** Words with no timing still count. */
    private fun plain(text: String): List<Line> =
        text.lines().map { Line(-1, it.trim()) }.dropWhile { it.words.isEmpty() }.dropLastWhile { it.words.isEmpty() }
    /**
     * A missing or unreadable file gives an empty list.
     */
    private fun plain(f: File): List<Line> = runCatching { plain(f.readText()) }.getOrDefault(emptyList())

    /**
     * YouTube Music, for the track LRCLIB had nothing for.
     */
    private fun tube(t: Song, lrc: File, asked: File): List<Line>? {
        // null only when something threw, which leaves no .yt marker. When no id is found, the
        // result is an empty list and the track is still marked as asked.
        val lines = runCatching {
            // Already on YouTube Music there is nothing to search for.
            val id = if (t.tube) t.id.removePrefix("y")
                else YouTube.find(t.title, t.artist.split(',').first().trim())?.id?.removePrefix("y")
                ?: return@runCatching emptyList()
            // Each pair is a time in milliseconds and that line's words.
            InnerTube().lyrics(id).map { (at, words) ->
                // The ♪ marker is not a word.
                Line(at, if (words.trim() == "♪") "" else words)
            }
        }.getOrNull() ?: return null   // failure: allowed to try again later
        runCatching {
            dir.mkdirs()
            // Only a non-empty answer overwrites .lrc, so a blank LRCLIB result stays when this
            // one is empty too. The line format is clock() without word stamps.
            if (lines.isNotEmpty()) lrc.writeText(lines.joinToString("\n") {
                "[%02d:%05.2f]%s".format(java.util.Locale.US, it.at / 60_000, (it.at % 60_000) / 1000.0, it.words)
            })
            // Written after any answer, so tube is not reached again through the blank-.lrc path.
            asked.writeText("")
        }
        return lines
    }

    /**
     * Returns synced text and plain text as a pair. A timed hit carries empty plain text; an
     * untimed answer has empty synced text.
     */
    private fun ask(artist: String, title: String, album: String, seconds: Long): Pair<String, String>? {
        // Every value is put through URLEncoder, not left raw.
        fun q(vararg kv: Pair<String, Any>): String =
            kv.joinToString("&") { (k, v) ->
                "$k=" + java.net.URLEncoder.encode(v.toString(), "UTF-8")
            }
        // Asked twice: the exact lookup by name, album and duration, then the search by name.
        //
        // A 404 still counts as an answer; only neither lookup answering makes the result null.
        val urls = listOf(
            "https://lrclib.net/api/get?" + q("artist_name" to artist,
                "track_name" to title, "album_name" to album, "duration" to seconds),
            "https://lrclib.net/api/search?" + q("artist_name" to artist, "track_name" to title),
        )
        // Filled from the first hit with plain words, across both URLs.
        var plain = ""
        var exact = false
        for (url in urls) {
            val r = try {
                get(url)
            } catch (e: FileNotFoundException) {
                // HttpURLConnection throws FileNotFoundException for a 404, so that lookup moves
                // on as answered.
                exact = true
                continue
            } catch (e: Exception) {
                // Timeouts, other error codes and network errors count as no answer.
                continue
            }
            // The search answers with an array, the lookup with an object.
            val hits = try {
                val s = r.trim()
                // A lone object is wrapped so both shapes are read by one loop.
                if (s.startsWith("[")) org.json.JSONArray(s) else org.json.JSONArray().put(org.json.JSONObject(s))
            } catch (e: Exception) {
                continue
            }
            exact = true
            for (i in 0 until hits.length()) {
                val o = hits.optJSONObject(i) ?: continue
                val timed = o.optString("syncedLyrics").takeIf { it.isNotBlank() && it != "null" }
                // The first synced hit ends the search at once, from either URL.
                if (timed != null) return Pair(timed, "")
                // Checked before this hit's plain words, so an instrumental track yields nothing
                // to show.
                if (o.optBoolean("instrumental")) return Pair("", "")
                if (plain.isEmpty()) plain = o.optString("plainLyrics").takeIf { it != "null" } ?: ""
            }
        }
        // For example, a 404 from the lookup and an empty array from the search give ("", "").
        // Both timing out gives null.
        return if (exact) Pair("", plain) else null
    }

    private fun get(url: String): String {
        val c = java.net.URL(url).openConnection() as java.net.HttpURLConnection
        // Ten seconds each for connecting and for reading.
        c.connectTimeout = 10_000; c.readTimeout = 10_000
        // LRCLIB asks for a User-Agent that names the project.
        c.setRequestProperty("User-Agent", "ink music/0.1 (+https://player.example; contact@player.example)")
        // The connection is closed on success and on failure.
        try { return c.inputStream.bufferedReader().use { it.readText() } } finally { c.disconnect() }
    }

    /**
     * For example, 83450 ms gives "01:23.45"; minutes above 99 simply widen the field.
     */
    private fun clock(ms: Long): String = "%02d:%05.2f".format(Locale.US,
        ms / 60_000, (ms % 60_000) / 1000.0)

    /** [mm:ss.xx] plus <mm:ss.xx> per word: enhanced LRC. */
    private fun lrcOf(lines: List<Line>): String = lines.joinToString("\n") { l ->
        "[${clock(l.at)}]" + if (l.parts.isEmpty()) l.words
            else l.parts.joinToString("") { (at, w) -> "<${clock(at)}>$w" }
    }

    /**
     * Seconds may carry a fraction or not, so [01:05] and [01:05.32] both match.
     */
    private val stamp = Regex("""\[(\d+):(\d+(?:\.\d+)?)]""")
    // Picks up the <mm:ss.xx> before each word, so it can be lit up word by word.
    private val wordStamp = Regex("""<(\d+):(\d+(?:\.\d+)?)>([^<]*)""")

    /** Every timestamped line it can find, sorted by time. */
    internal fun parse(text: String): List<Line> = text.lineSequence().flatMap { line ->
        val words = line.replace(stamp, "")
        // Gathered once per line, and shared by every stamp on it.
        val parts = wordStamp.findAll(words).mapNotNull { m ->
            val min = m.groupValues[1].toLongOrNull() ?: return@mapNotNull null
            // For example, <00:12.50>la gives 12500 paired with "la"; fractions below a
            // millisecond are truncated.
            val sec = m.groupValues[2].toDoubleOrNull() ?: return@mapNotNull null
            (min * 60_000 + sec * 1000).toLong() to m.groupValues[3]
        }.toList()
        // With word stamps, the line reads as its words joined.
        val plainWords = if (parts.isEmpty()) words.trim()
            else parts.joinToString("") { it.second }.trim()
        // A line with several stamps, like [00:10.00][01:20.00]text, gives one Line per stamp, all
        // sharing the same words and parts. A line with no stamp gives nothing.
        stamp.findAll(line).mapNotNull { m ->
            val min = m.groupValues[1].toLongOrNull() ?: return@mapNotNull null
            val sec = m.groupValues[2].toDoubleOrNull() ?: return@mapNotNull null
            // Word times in parts stay absolute, not offsets from the line's time.
            Line((min * 60_000 + sec * 1000).toLong(), plainWords, parts)
        }
    }.sortedBy { it.at }.toList()

    /**
     * Lowercase hex of the string's UTF-8 bytes, two characters per byte.
     */
    private fun sha1(s: String): String =
        java.security.MessageDigest.getInstance("SHA-1").digest(s.toByteArray())
            .joinToString("") { "%02x".format(it) }
}
