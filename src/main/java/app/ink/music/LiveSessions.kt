/*
 * Keeps a list of sessions in a state flow, seeded from a JSON cache file. start launches one IO
 * coroutine that loads the cache, stops if it is recent, and otherwise reads from Sessions, merges
 * the results and rewrites the file with timestamps for the next run.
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

/** Recent sessions, cached on disk and refreshed in the background. */
object LiveSessions {

	data class One(val id: String, val artist: String, val what: String, val says: String, val at: Long)

	/** All known sessions, newest first. */
	private val _all = MutableStateFlow<List<One>>(emptyList())
	val all: StateFlow<List<One>> = _all
	private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
	private val file = File(Home.cache, "sessions.json")

	@Volatile private var started = false

	fun start() {
		// Later calls do nothing, and nothing runs while Local.on is true.
		if (started || Local.on) return
		started = true
		scope.launch {
			// Load the cached sessions first.
			val was = runCatching { JSONObject(file.readText()) }.getOrNull()
			was?.optJSONArray("sessions")?.let { saved ->
				_all.value = (0 until saved.length()).map { saved.getJSONObject(it) }.map {
					One(it.getString("id"), it.getString("artist"), it.getString("what"), it.getString("says"), it.getLong("at"))
				}
			}
			// A missing "at" reads as 0, so an old or timeless cache is always refreshed.
			val recent = was != null && System.currentTimeMillis() - was.optLong("at") < 6 * 3_600_000L
			if (recent) return@launch // the cache is younger than six hours
			val now = System.currentTimeMillis()
			// A deep read at most once a week.
			val deepAt = was?.optLong("deep") ?: 0L
			// On the first run deepAt is 0, so the read is deep.
			val deep = now - deepAt > 7 * 86_400_000L
			// The first argument is whole days since the epoch.
			val read = runCatching { Sessions.read(now / 86_400_000L, deep) }
				.onFailure { Log.d("sessions: $it") }.getOrDefault(emptyList())
			if (read.isEmpty()) return@launch
			// For example, days = 2 gives at = now - 172,800,000 ms.
			val mine = read.map { One(it.id, it.artist, it.what, it.says, now - it.days * 86_400_000L) }
			// Merge with the cached sessions, newest first, capped at 1200.
			val merged = (mine + _all.value).distinctBy { it.id }.sortedByDescending { it.at }.take(1_200)
			_all.value = merged
			Log.d("sessions: ${read.size} read, ${merged.size} kept")
			runCatching {
				Home.write(
					file, JSONObject()
						.put("at", now).put("deep", if (deep) now else deepAt)
						.put("sessions", JSONArray(merged.map {
							JSONObject().put("id", it.id).put("artist", it.artist)
								.put("what", it.what).put("says", it.says).put("at", it.at)
						}))
						.toString()
				)
			}
		}
	}
}
