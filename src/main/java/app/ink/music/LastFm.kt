/*
 * Keeps a Last.fm session and reports plays to it. connect trades credentials for a session key,
 * which is saved to lastfm.json and published through the account flow; start reloads it from
 * there. playingNow, listened and love each re-read the saved account and do nothing without it or
 * without app credentials. All of them send through call, which signs the request and posts it.
 * bringIn is separate: it reads any user's public charts with only the key, weighs them through
 * Brought and saves the result to its own file.
 */
package app.ink.music

import java.io.File
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import org.json.JSONObject

/** Last.fm scrobbling account.
 *
 *  Sessions hand over a username PLUS password (auth.getMobileSession), in
 *  exchange for a session key which is the only thing this app keeps - the
 *  password is never written, never re-sent, exists only for the single
 *  connect call it is typed at. Real use is signed, md5 of the parameters,
 *  everything over https.
 *
 *  Scrobbles that fail to send are kept in a waiting file and retried with
 *  the next scrobble. */
object LastFm {
    private const val API = "https://ws.audioscrobbler.com/2.0/"
    /** App credentials; scrobbling stays off while either is empty. */
    @Volatile var key: String = ""
    @Volatile var secret: String = ""
    /** Diagnostic sink; does nothing by default. */
    @Volatile var log: (String) -> Unit = {}
    /**
     * Both are required because call sends key and signs with secret.
     */
    val available get() = key.isNotEmpty() && secret.isNotEmpty()

    data class Account(val name: String, val key: String)
    private val _account = MutableStateFlow<Account?>(null)
    val account: StateFlow<Account?> = _account
    private fun file(dir: File) = File(dir, "lastfm.json")
    /** Scrobbles still owed to the account, JSON lines, capped at 5000. */
    private fun waiting(dir: File) = File(dir, "lastfm-waiting.jsonl")

    /**
     * Any failure gives null: a missing file, bad JSON or an absent field. Callers treat null as
     * not connected.
     */
    fun read(dir: File): Account? = runCatching {
        val o = JSONObject(file(dir).readText())
        Account(o.getString("name"), o.getString("key"))
    }.getOrNull()

    /**
     * Until this runs, account stays null even if a session is saved on disk.
     */
    fun start(dir: File) { _account.value = read(dir) }

    /** Exchanges username + password for a session key. The password is used,
     *  signed into the request, and dropped: nothing of it survives the call. */
    suspend fun connect(dir: File, name: String, password: String): Connect = withContext(Dispatchers.IO) {
        // The username is trimmed both for the request and as the fallback name. Anything call
        // throws (transport, 5xx, errors 11/16/29) becomes UNREACHABLE, while a reply without a
        // session object becomes WRONG.
        runCatching { call(mapOf("method" to "auth.getMobileSession", "username" to name.trim(),
            "password" to password)) }.fold({ o ->
            val s = o.optJSONObject("session") ?: return@withContext Connect.WRONG
            val a = Account(s.optString("name", name.trim()), s.getString("key"))
            // The file is written before the flow is set, so the other methods, which read from
            // disk, agree with what the flow shows.
            file(dir).writeText(JSONObject().put("name", a.name).put("key", a.key).toString())
            _account.value = a
            Connect.OK
        }, { Connect.UNREACHABLE })
    }

    enum class Connect { OK, WRONG, UNREACHABLE }

    fun disconnect(dir: File) {
        // Deleting the waiting file drops owed scrobbles, so they are never sent under a later
        // account.
        file(dir).delete(); waiting(dir).delete(); _account.value = null
    }

    private fun broughtFile(dir: File) = File(dir, "lastfm-taste.json")
    fun brought(dir: File): Brought? = Brought.read(broughtFile(dir), "last.fm")
    fun forget(dir: File) { broughtFile(dir).delete() }

    /** No password, no session, just the public listening history of a
     *  username you type. Nothing here can be scrobbled and nothing is
     *  written back to the account. Works without a connected account. */
    suspend fun bringIn(dir: File, user: String): Brought? = withContext(Dispatchers.IO) {
        // Only key is checked because these reads are unsigned GETs that need no secret.
        if (key.isEmpty() || user.isBlank()) return@withContext null
        val lists = runCatching {
            // Returns (artist, playcount) pairs. A non-numeric playcount counts as 0.0, and a
            // reply without the list gives an empty list.
            fun counts(period: String, limit: Int): List<Pair<String, Double>> {
                val o = JSONObject(Curation.get("${API}?method=user.gettopartists&user=${urlEncode(user.trim())}" +
                    "&api_key=$key&format=json&period=$period&limit=$limit"))
                val a = o.optJSONObject("topartists")?.optJSONArray("artist") ?: return emptyList()
                return (0 until a.length()).map { a.getJSONObject(it) }
                    .map { it.optString("name") to (it.optString("playcount").toDoubleOrNull() ?: 0.0) }
            }
            // A failure in any of these three fetches aborts bringIn with null, unlike loved and
            // songs below, which fall back to empty.
            Triple(counts("overall", 200), counts("12month", 200), counts("1month", 20))
        }.onFailure { log("bring in: $it") }.getOrNull() ?: return@withContext null
        val (all, year, current) = lists
        val u = urlEncode(user.trim())
        /** Artists of the loved tracks. */
        val loved = runCatching {
            val o = JSONObject(Curation.get("${API}?method=user.getlovedtracks&user=$u&api_key=$key&format=json&limit=200"))
            val a = o.optJSONObject("lovedtracks")?.optJSONArray("track") ?: return@runCatching emptyList<String>()
            (0 until a.length()).map { a.getJSONObject(it).optJSONObject("artist")?.optString("name").orEmpty() }
        }.getOrDefault(emptyList())
        /** Top tracks as (artist, title), blank ones dropped. */
        val songs = runCatching {
            val o = JSONObject(Curation.get("${API}?method=user.gettoptracks&user=$u&api_key=$key" +
                "&format=json&period=overall&limit=100"))
            val a = o.optJSONObject("toptracks")?.optJSONArray("track")
                ?: return@runCatching emptyList<Pair<String, String>>()
            (0 until a.length()).map {
                val t = a.getJSONObject(it)
                t.optJSONObject("artist")?.optString("name").orEmpty() to t.optString("name")
            }.filter { it.first.isNotBlank() && it.second.isNotBlank() }
        }.getOrDefault(emptyList())
        // All-time counts are weighted 0.85, only the first 50 of the last twelve months 0.95, and
        // the last month 1.0. Loved-track artists are passed separately.
        val weighed = Brought.weigh(listOf(all to 0.85, year.take(50) to 0.95, current to 1.0),
            loved)
        // When nothing is weighed, no file is written and any earlier result is kept.
        if (weighed.isEmpty()) return@withContext null
        val b = Brought("last.fm", user.trim(), nowMs(), weighed, songs,
            Brought.past(all, year))
        Brought.write(broughtFile(dir), b)
        log("brought in ${weighed.size} artists, ${songs.size} songs from $user")
        b
    }

    fun playingNow(dir: File, s: ListenBrainz.Said) {
        val a = read(dir) ?: return
        if (!available) return
        // A now-playing update is never queued; on failure it is only logged.
        runCatching { call(said(s) + mapOf("method" to "track.updateNowPlaying", "sk" to a.key)) }
            .onFailure { log("now: $it") }
    }

    /** Reports a finished listen. Queued scrobbles go first so order survives. */
    fun listened(dir: File, s: ListenBrainz.Said, at: Long) { guard.run { listened0(dir, s, at) } }
    /** One at a time, so concurrent read-send-rewrite cycles of the waiting
     *  file cannot interleave and erase each other. */
    private val guard = Guard()
    private fun listened0(dir: File, s: ListenBrainz.Said, at: Long) {
        // The account is re-read on every call, so a disconnect takes effect at once.
        val a = read(dir) ?: return
        if (!available) return
        val w = waiting(dir)
        val queued = runCatching {
            // Lines that do not parse are skipped here and are lost when the file is rewritten.
            w.readLines().mapNotNull { runCatching { JSONObject(it) }.getOrNull() }
        }.getOrDefault(emptyList())
        // The timestamp is in seconds: at = 125400 ms is sent as "125".
        val batch = queued + JSONObject(said(s) + mapOf("timestamp" to (at / 1000).toString()))
        // all stops at the first chunk that fails, so later chunks are not sent on that attempt.
        // For example, 120 scrobbles go out as chunks of 50, 50 and 20.
        var sent = 0
        val ok = batch.chunked(50).all { chunk ->
            val params = HashMap<String, String>()
            // Indices restart at 0 in each chunk, giving artist[0], track[0], timestamp[0] and so
            // on up to [49].
            chunk.forEachIndexed { i, o -> o.keys().forEach { k -> params["$k[$i]"] = o.getString(k) } }
            runCatching { call(params + mapOf("method" to "track.scrobble", "sk" to a.key)) }
                .onFailure { log("scrobble: $it") }.isSuccess.also { if (it) sent += chunk.size }
        }
        if (ok) w.delete()
        else runCatching { w.writeText(batch.drop(sent).takeLast(5000).joinToString("") { "$it\n" }) }
        log("${s.artist} - ${s.title}: ${if (ok) "scrobbled" else "kept"} (${batch.size})")
    }

    fun love(dir: File, artist: String, title: String, on: Boolean) {
        val a = read(dir) ?: return
        if (!available || artist.isBlank() || title.isBlank()) return
        runCatching {
            call(mapOf("method" to if (on) "track.love" else "track.unlove", "artist" to artist,
                "track" to title, "sk" to a.key))
        }.onSuccess { log("$artist - $title: ${if (on) "loved" else "unloved"}") }
            .onFailure { log("love: $it") }
    }

    /**
     * Optional fields are left out when empty or zero. Duration goes from ms to whole seconds:
     * 215900 becomes "215".
     */
    private fun said(s: ListenBrainz.Said): Map<String, String> = buildMap {
        put("artist", s.artist); put("track", s.title)
        if (s.album.isNotEmpty()) put("album", s.album)
        if (s.ms > 0) put("duration", (s.ms / 1000).toString())
        if (s.track > 0) put("trackNumber", "${s.track}")
        // timestamp is added by listened0(), playingNow sends none
    }

    /** Signed submission, response parsed. Throws on transport failure, on a
     *  5xx and on the retryable API errors 11, 16 and 29, so listened() keeps
     *  those scrobbles; other API rejections come back as the parsed JSON. */
    internal fun call(params: Map<String, String>): JSONObject {
        val all = params + ("api_key" to key)
        // The signature is the md5 hex of all key+value pairs sorted by key and concatenated, with
        // secret appended. api_sig and format are added after signing, so they are not signed.
        val sig = md5((all.entries.sortedBy { it.key }
            .joinToString("") { it.key + it.value } + secret).encodeToByteArray()).hex()
        val body = (all + ("api_sig" to sig) + ("format" to "json")).entries
            .joinToString("&") { urlEncode(it.key) + "=" + urlEncode(it.value) }
        val r = http(API, "POST", mapOf(
            "Content-Type" to "application/x-www-form-urlencoded",
            "User-Agent" to "ink music/0.1 (+https://player.example; contact@player.example)"),
            body.encodeToByteArray(), 10000, 20000, 0)
        // A body that is not JSON becomes an empty object, so err is 0 and only the status code
        // decides.
        val o = runCatching { JSONObject(r.text) }.getOrDefault(JSONObject())
        val err = o.optInt("error")
        // For example, status 503 throws, while error 4 on a 403 is returned as JSON for the
        // caller to inspect.
        if (r.code >= 500 || err == 11 || err == 16 || err == 29)
            throw IOException("last.fm said " + o.optString("message", r.code.toString()))
        return o
    }
}
