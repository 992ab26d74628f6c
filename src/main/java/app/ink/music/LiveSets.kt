/*
 * Keeps a list of DJ set clips in a state flow, filled first from a JSON cache file and then, at
 * most every six hours, from DjSets.read. A single background job launched by start reads the
 * cache, fetches, merges fresh rows over kept ones and writes the result back with its fetch
 * times.
 */
package app.ink.music

import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * Live DJ sets for the wall. Cached whole: opening the wall is a read off
 * flash, and the network runs at most every six hours in the background.
 */
object LiveSets {

    internal val _clips = MutableStateFlow<List<MusicVideos.Clip>>(emptyList())
    val clips: StateFlow<List<MusicVideos.Clip>> = _clips

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** The last read, kept for the next start. */
    private val file = File(Home.cache, "dj-sets-3.json")

    /**
     * Makes start do its work once per process; later calls return at once.
     */
    @Volatile private var started = false

    /**
     * Fresh rows win on a shared id; newest first, and the oldest drop off
     * beyond the cap.
     */
    internal fun merged(kept: List<MusicVideos.Clip>, read: List<MusicVideos.Clip>) =
        (read + kept).distinctBy { it.id }.sortedByDescending { it.at }.take(800)

    fun start() {
        if (Local.on) return
        if (started) return
        started = true
        scope.launch {
            val was = runCatching { JSONObject(file.readText()) }.getOrNull()
            was?.optJSONArray("sets")?.let { rows ->
                _clips.value = (0 until rows.length()).map { rows.getJSONObject(it) }.map {
                    MusicVideos.Clip(it.getString("id"), it.getString("dj"),
                        it.getString("channel"), it.getLong("when"))
                }
            }
            // A cache saved at 10:00 and read at 14:00 is four hours old, under six, so the cached
            // clips stand and nothing is fetched.
            if (was != null && System.currentTimeMillis() - was.optLong("at") < 6 * 3600_000L) return@launch
            val now = System.currentTimeMillis()
            val deep = was?.optLong("deep") ?: 0L
            // A missing cache or deep gives zero, so the first fetch always back-fills; after that
            // it back-fills once every seven days.
            val backFill = now - deep > 7 * 86_400_000L
            val read = runCatching { DjSets.read(now / 86_400_000L, backFill) }
                .onFailure { Log.d("dj sets: $it") }.getOrElse { emptyList() }
            // One bad fetch must not shrink the wall: a read that found
            // nothing keeps what we have.
            if (read.isEmpty()) return@launch
            val fresh = read.map {
                // Each clip's time is counted back from now: a days value of 2 gives now minus
                // 172,800,000 ms.
                MusicVideos.Clip(it.id, it.dj, it.channel, now - it.days * 86_400_000L)
            }
            val all = merged(_clips.value, fresh)
            _clips.value = all
            runCatching {
                // deep moves to now only when this fetch back-filled, so the seven-day clock
                // carries across plain fetches; a failed write is ignored.
                Home.write(file, JSONObject()
                    .put("at", now).put("deep", if (backFill) now else deep)
                    .put("sets", JSONArray(all.map { JSONObject()
                        .put("id", it.id).put("dj", it.title)
                        .put("channel", it.artist).put("when", it.at) }))
                    .toString())
            }
        }
    }
}
