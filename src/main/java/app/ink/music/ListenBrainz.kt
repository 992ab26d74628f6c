/*
 * Links a ListenBrainz account by token, keeps it in a small JSON file in the given directory and
 * publishes it through a StateFlow. It also submits listens and imports a user's public stats.
 * connect validates the token and saves it. playingNow and listened re-read the saved account on
 * every call and do nothing without one. Finished listens are queued in a JSON-lines file and
 * resent with later ones until a submission fully succeeds. bringIn turns stats and loved tracks
 * into a Brought and writes it beside the account.
 */
package app.ink.music

import java.io.File
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import org.json.JSONArray
import org.json.JSONObject

object ListenBrainz {
    private const val API = "https://api.listenbrainz.org/1"

    data class Account(val token: String, val user: String)

    // Sent as submission_client_version on every listen.
    @Volatile var version: String = ""
    @Volatile var log: (String) -> Unit = {}

    private val _account = MutableStateFlow<Account?>(null)
    val account: StateFlow<Account?> = _account

    private fun file(dir: File) = File(dir, "listenbrainz.json")
    private fun waiting(dir: File) = File(dir, "listenbrainz-waiting.jsonl")

    /**
     * Any failure gives null: a missing file, bad JSON or a missing "token" or "user" key.
     */
    fun read(dir: File): Account? = runCatching {
        val o = JSONObject(file(dir).readText())
        Account(o.getString("token"), o.getString("user"))
    }.getOrNull()

    fun start(dir: File) { _account.value = read(dir) }

    enum class Connect { OK, WRONG, UNREACHABLE }

    /**
     * UNREACHABLE comes from call throwing, which covers network errors and 5xx or 429 replies.
     * WRONG covers any reply whose "valid" is not true, including a null body. The account is
     * written to disk before the flow is updated.
     */
    suspend fun connect(dir: File, token: String): Connect = withContext(Dispatchers.IO) {
        val t = token.trim()
        // GET, no body: valid or not we answer, and we tell the two apart.
        val v = runCatching { call("GET", "/validate-token", t, null) }.getOrElse { return@withContext Connect.UNREACHABLE }
        if (v?.optBoolean("valid") != true) return@withContext Connect.WRONG
        val a = Account(t, v.optString("user_name"))
        file(dir).writeText(JSONObject().put("token", a.token).put("user", a.user).toString())
        _account.value = a
        Connect.OK
    }

    /**
     * Deleting the waiting file as well means listens still queued for this account are dropped,
     * not sent to a later one.
     */
    fun disconnect(dir: File) {
        file(dir).delete()
        waiting(dir).delete()
        _account.value = null
    }

    // --- bring your ListenBrainz taste in ---

    private fun broughtFile(dir: File) = File(dir, "listenbrainz-taste.json")
    fun brought(dir: File): Brought? = Brought.read(broughtFile(dir), "listenbrainz")
    fun forget(dir: File) { broughtFile(dir).delete() }

    // Their stats and loved tracks, into the same shape other sources
    // make. Users are public on ListenBrainz, so no token is asked for.
    suspend fun bringIn(dir: File, user: String): Brought? = withContext(Dispatchers.IO) {
        // A blank body counts as no data. A failure is logged and gives null, so one bad endpoint
        // only empties its own part.
        fun read(path: String): JSONObject? = runCatching {
            Curation.get(API + path).takeIf { it.isNotBlank() }?.let { JSONObject(it) }
        }.onFailure { log("bring in $path: $it") }.getOrNull()

        if (user.isBlank()) return@withContext null
        val u = urlEncode(user.trim())

        // (artist, listen count) for one stats range
        fun counts(range: String, count: Int): List<Pair<String, Double>> =
            read("/stats/user/$u/artists?range=$range&count=$count")?.optJSONObject("payload")?.optJSONArray("artists")
                ?.let { l -> (0 until l.length()).map { val a = l.getJSONObject(it); a.optString("artist_name") to a.optDouble("listen_count", 0.0) } } ?: emptyList()

        val allTime = counts("all_time", 200)
        val year = counts("this_year", 200)
        // Each range is paired with the weight given to Brought.weigh. This year is cut to its
        // first 50 artists and this month is fetched with only 20.
        val ranges = listOf(allTime to 0.85,
            year.take(50) to 0.95,
            counts("this_month", 20) to 1.0)
        // An entry without track_metadata becomes an empty artist name; nothing here filters it
        // out.
        val loved = (read("/feedback/user/$u/get-feedback?score=1&count=200&metadata=true")
            ?.optJSONArray("feedback")?.let { f -> (0 until f.length()).map { f.getJSONObject(it).optJSONObject("track_metadata")?.optString("artist_name") ?: "" } } ?: emptyList())
        val songs = (read("/stats/user/$u/recordings?range=all_time&count=100")
            ?.optJSONObject("payload")?.optJSONArray("recordings")?.let { r -> (0 until r.length()).map { val x = r.getJSONObject(it); x.optString("artist_name") to x.optString("track_name") } } ?: emptyList())
            .filter { it.first.isNotBlank() && it.second.isNotBlank() }
        val artists = Brought.weigh(ranges, loved)
        // With no artists, null is returned and any earlier saved taste file is left as it was.
        if (artists.isEmpty()) return@withContext null
        val b = Brought("listenbrainz", user.trim(), nowMs(), artists, songs, Brought.past(allTime, year))
        Brought.write(broughtFile(dir), b)
        log("brought in ${artists.size} artists, ${songs.size} songs from $user")
        b
    }

    /**
     * Failures are only logged and never queued. json(null) leaves out listened_at.
     */
    fun playingNow(dir: File, s: Said) {
        val a = read(dir) ?: return
        runCatching {
            call("POST", "/submit-listens", a.token,
                JSONObject().put("listen_type", "playing_now").put("payload", JSONArray().put(s.json(null))))
        }.onFailure { log("now: $it") }
    }

    fun listened(dir: File, s: Said, at: Long) {
        guard.run { listened0(dir, s, at) }
    }

    private val guard = Guard()

    // Sends what was waiting plus this listen; if any batch fails, all are kept for next time.
    private fun listened0(dir: File, s: Said, at: Long) {
        val a = read(dir) ?: return
        val w = waiting(dir)
        // A missing or unreadable file gives an empty list, and single lines that fail to parse
        // are skipped.
        val before = runCatching { w.readLines().mapNotNull { runCatching { JSONObject(it) }.getOrNull() } }.getOrDefault(emptyList())
        // `at` is in milliseconds and listened_at is in seconds, so 90500 becomes 90.
        val all = before + s.json(at / 1000)
        // For example, 2500 listens go out as batches of 1000, 1000 and 500. `all` stops at the
        // first failed batch.
        val ok = all.chunked(1000).all { batch ->
            runCatching {
                call("POST", "/submit-listens", a.token,
                    JSONObject().put("listen_type", if (batch.size == 1) "single" else "import").put("payload", JSONArray(batch)))
            }.onFailure { log("listen: $it") }.isSuccess
        }
        // Only the newest 5000 listens are kept, one JSON object per line.
        if (ok) w.delete() else runCatching { w.writeText(all.takeLast(5000).joinToString("") { "$it\n" }) }
        log("${s.artist} - ${s.title}: ${if (ok) "sent" else "kept"} (${all.size})")
    }

    data class Said(val title: String, val artist: String, val album: String, val ms: Long, val track: Int, val youtube: String?) {
        fun json(at: Long?): JSONObject {
            val info = JSONObject().put("media_player", "ink music").put("submission_client", "ink music")
                .put("submission_client_version", version)
            // Zero or negative duration and track number are left out of the payload.
            if (ms > 0L) info.put("duration_ms", ms)
            if (track > 0) info.put("tracknumber", track)
            youtube?.let { info.put("music_service", "music.youtube.com").put("origin_url", "https://music.youtube.com/watch?v=$it") }
            val meta = JSONObject().put("artist_name", artist).put("track_name", title).put("additional_info", info)
            if (album.isNotEmpty()) meta.put("release_name", album)
            return JSONObject().put("track_metadata", meta).also { if (at != null) it.put("listened_at", at) }
        }
    }

    /**
     * A 401 returns its parsed body, or an empty object when the body is empty. Other replies
     * below 500, except 429, return the parsed body or null if it isn't JSON. A 5xx or 429 throws,
     * so callers wrapped in runCatching count it as a failure.
     */
    private fun call(method: String, path: String, token: String, body: JSONObject?): JSONObject? {
        val h = mutableMapOf("Authorization" to "Token $token",
            "User-Agent" to "ink music/0.1 (+https://player.example; contact@player.example)")
        if (body != null) h["Content-Type"] = "application/json"
        val r = http(API + path, method, h, body?.toString()?.encodeToByteArray(), 10000, 20000, 0)
        val code = r.code
        val text = r.text
        // A bad token still gets an answer; 401 is a reply, not a failure.
        if (code == 401) return JSONObject(text.ifEmpty { "{}" })
        if (code < 500 && code != 429) return runCatching { JSONObject(text) }.getOrNull()
        throw IOException("listenbrainz answered $code")
    }
}
