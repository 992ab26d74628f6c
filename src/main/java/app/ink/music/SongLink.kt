/*
 * Turns a track's metadata into a shareable song link and copies it to the clipboard, and also
 * finds and reveals the local file behind a track. long and record build slug-plus-query links
 * without any network calls. short runs only when long succeeds: it looks the track up on Deezer
 * and Apple in parallel through fetchText and sameName, then picks the most compact form the
 * matches allow. copy and copyPick hand the result to the clipboard on the main dispatcher, and
 * the object keeps no state between calls.
 */
package app.ink.music

import java.awt.Toolkit
import java.awt.datatransfer.StringSelection
import java.io.File
import java.net.HttpURLConnection
import java.net.URI
import java.net.URLEncoder
import java.text.Normalizer
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** Build a `/song/<slug>?...` link for a track and put it on the clipboard.
 *  With Deezer/Apple ids resolved at copy time it becomes the compact `/s/`
 *  link; otherwise the `?t=&a=` search link. Stations, episodes and tracks
 *  without title or artist return null. */
object SongLink {

    /** The un-shortened `/song/<slug>?...` link, built straight from the track
     *  metadata (no network). Also the fallback when shortening fails. */
    fun long(s: Song): String? {
        // A null here also makes short return null and copy return false, with no network call.
        if (s.station || s.episode || s.title.isBlank() || s.artist.isBlank()) return null
        // Only the first credit of a comma-space-joined artist list is used, in both the slug and
        // the query.
        val primary = s.artist.substringBefore(", ")
        // Example: artist "Café Band, Guest" and title "Río (Live)" give "Café Band Río (Live)".
        // Accents are stripped, the text is lowercased, " (live)" is dropped, and non-alphanumeric
        // runs become hyphens, giving "cafe-band-rio". The slug is cut to 80 characters, and
        // "song" is used when nothing survives.
        val slug = Normalizer.normalize("$primary ${s.title}", Normalizer.Form.NFD)
            .replace(Regex("\\p{Mn}+"), "").lowercase(Locale.ROOT)
            .replace(Regex("\\s*[(\\[].*?[)\\]]"), "")
            .replace(Regex("[^a-z0-9]+"), "-").trim('-').take(80).ifEmpty { "song" }
        val q = mutableListOf("t=${encodeParam(s.title)}", "a=${encodeParam(primary)}")
        if (s.album.isNotBlank()) q += "r=${encodeParam(s.album)}"
        // Integer division, so 215400 becomes d=215.
        if (s.duration > 0) q += "d=${s.duration / 1000}"
        if (s.tube) q += "y=${encodeParam(s.id.removePrefix("y"))}"
        return "https://share.example/song/$slug?${q.joinToString("&")}"
    }

    /** Resolve a Deezer track id for this title/artist (null if no match). */
    private fun deezerTrackId(term: String, artist: String, s: Song): Long? = runCatching {
        // term arrives already URL-encoded from short. Any fetch or parse exception becomes null
        // through runCatching.
        val body = fetchText("https://api.deezer.com/search?q=$term&limit=10")
        // The first result whose artist and title both loosely match wins. A missing or
        // non-positive id gives null.
        val data = JSONObject(body ?: return null).optJSONArray("data") ?: return null
        (0 until data.length())
            .map { data.getJSONObject(it) }
            .firstOrNull { sameName(it.optJSONObject("artist")?.optString("name").orEmpty(), artist)
                && sameName(it.optString("title"), s.title) }
            ?.optLong("id")?.takeIf { it > 0 }
    }.getOrNull()

    /** Apple track id for this title/artist (null if no match), searched in the
     *  shop of the default locale's country, else `us`. */
    private fun appleTrackId(term: String, artist: String, s: Song): Long? = runCatching {
        // A locale with no two-letter country falls back to "us".
        val shop = Locale.getDefault().country.lowercase(Locale.ROOT).takeIf { it.length == 2 } ?: "us"
        val body = fetchText("https://itunes.apple.com/search?term=$term&entity=song&limit=10&country=$shop")
        val results = JSONObject(body ?: return null).optJSONArray("results") ?: return null
        (0 until results.length())
            .map { results.getJSONObject(it) }
            .firstOrNull { sameName(it.optString("artistName"), artist)
                && sameName(it.optString("trackName"), s.title) }
            ?.optLong("trackId")?.takeIf { it > 0 }
    }.getOrNull()

    /** Compact address: `/s/<apple>.<deezer>` (or `/s/d/<id>`, or `/s/y/<id>` for
     *  tube tracks). Deezer resolves in parallel so an Apple miss still leaves the
     *  Deezer half. Falls back to the long link. */
    suspend fun short(s: Song): String? = withContext(Dispatchers.IO) {
        // coroutineScope lets the Deezer lookup run as a child while Apple runs here, so the wait
        // is roughly the slower of the two.
        coroutineScope {
            val longLink = long(s) ?: return@coroutineScope null   // metadata sanity
            val primary = s.artist.substringBefore(", ")
            val term = URLEncoder.encode("$primary ${s.title}", "UTF-8")
            val deezer = async { deezerTrackId(term, primary, s) }
            val apple = appleTrackId(term, primary, s)
            val dz = deezer.await()
            // An Apple id alone is not used. Without a Deezer id, tube tracks get the tube link
            // and everything else gets the long link.
            when {
                apple != null && dz != null -> "https://share.example/s/$apple.$dz"
                dz != null -> "https://share.example/s/d/$dz"
                s.tube -> "https://share.example/s/y/${s.id.removePrefix("y")}"
                else -> longLink   // no match: the un-shortened search link
            }
        }
    }

    /** Build a `/song/<slug>?k=r&t=&a=` record link from a title + comma-joined
     *  artist names (one primary credit). */
    fun record(title: String, artistAll: String): String? {
        // Unlike long, there are no station or episode checks.
        if (title.isBlank() || artistAll.isBlank()) return null
        val primary = artistAll.substringBefore(", ")
        val slug = Normalizer.normalize("$primary $title", Normalizer.Form.NFD)
            .replace(Regex("\\p{Mn}+"), "").lowercase(Locale.ROOT)
            .replace(Regex("\\s*[(\\[].*?[)\\]]"), "")
            .replace(Regex("[^a-z0-9]+"), "-").trim('-').take(80).ifEmpty { "record" }
        return "https://share.example/song/$slug?k=r&t=${encodeParam(title)}&a=${encodeParam(primary)}"
    }

    // Clipboard writes run on the main (UI) dispatcher.
    suspend fun clip(text: String) = withContext(Dispatchers.Main) {
        Toolkit.getDefaultToolkit().systemClipboard.setContents(StringSelection(text), null)
    }

    /** Copy a link for a picked title/artist: the record link when [record],
     *  else the short link. Returns true if put on the clipboard. */
    suspend fun copyPick(title: String, artist: String, record: Boolean): Boolean {
        // record(...) calls the function, and the Boolean parameter of the same name only chooses
        // the branch. The pick path builds a throwaway Song so that short can do its lookups.
        val link = if (record) record(title, artist)
        else short(Song("pick:$artist/$title", "", title, artist, "", "", artist, 0L, 1, 0, 0))
        // also runs clip before the null check, so true means the clipboard write happened.
        return link?.also { clip(it) } != null
    }

    /** Copy the short link for [s] to the clipboard.
     *  @return true when a link was copied, false when none could be built. */
    suspend fun copy(s: Song): Boolean {
        val link = short(s) ?: return false
        withContext(Dispatchers.Main) {
            Toolkit.getDefaultToolkit().systemClipboard.setContents(StringSelection(link), null)
        }
        return true
    }

    /** The local file behind [s]; null for server, tube, station and episode
     *  tracks, an empty path or a path that is not a file. */
    fun file(s: Song): File? {
        // All four flags must be false and the path non-empty before a File is made. A directory
        // or a missing path yields null.
        val p = s.path.takeIf { !s.server && !s.tube && !s.station && !s.episode && it.isNotEmpty() }
        return p?.let(::File)?.takeIf { it.isFile }
    }

    /** Reveal the file in the OS file manager (fire-and-forget; no-op on failure). */
    fun reveal(f: File) {
        // Failures to start the process are swallowed, and the started process is not waited for.
        runCatching {
            when {
                // Windows and macOS select the file itself, while other systems open its parent
                // folder.
                Home.windows -> ProcessBuilder("explorer.exe", "/select,", f.absolutePath).start()
                Home.mac -> ProcessBuilder("open", "-R", f.absolutePath).start()
                else -> ProcessBuilder("xdg-open", f.parentFile.absolutePath).start()
            }
        }
    }

    /**
     * URLEncoder writes spaces as "+", which become "%20". A literal plus is already "%2B" and
     * stays untouched.
     */
    private fun encodeParam(v: String) = java.net.URLEncoder.encode(v, "UTF-8").replace("+", "%20")

    /** Loose match: accents, bracketed parts and punctuation are ignored, and one
     *  name may extend the other by whole words. */
    private fun sameName(a: String, b: String): Boolean {
        // Same folding as the slug, except non-alphanumeric runs become spaces so the prefix test
        // can see word boundaries.
        fun fold(v: String) = Normalizer.normalize(v, Normalizer.Form.NFD)
            .replace(Regex("\\p{Mn}+"), "").lowercase(Locale.ROOT)
            .replace(Regex("\\s*[(\\[].*?[)\\]]"), "").replace(Regex("[^a-z0-9]+"), " ").trim()
        val x = fold(a); val y = fold(b)
        // Example: "The Band Remastered" folds to "the band remastered". It starts with "the band
        // ", so it matches "The Band". "the bandit" does not match, because the prefix must end at
        // a space. An empty fold never matches.
        return x.isNotEmpty() && (x == y || x.startsWith("$y ") || y.startsWith("$x "))
    }

    /** GET [url] as text; null unless the response is 200. Shared by the shortener lookups. */
    private fun fetchText(url: String): String? {
        val conn = URI(url).toURL().openConnection() as HttpURLConnection
        conn.connectTimeout = 2500; conn.readTimeout = 3000
        return try {
            // Reading responseCode sends the request. Errors propagate to the caller's
            // runCatching, and disconnect runs either way.
            if (conn.responseCode == 200) conn.inputStream.bufferedReader().readText() else null
        } finally { conn.disconnect() }
    }
}
