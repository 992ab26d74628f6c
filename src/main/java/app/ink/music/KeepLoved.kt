/*
 * Keeps loved songs offline and lets them go when unloved, saving its state as JSON in
 * keep-loved.json. start() loads that state, then on each change to the loved ids or library asks
 * LoveKeeping which ids to keep, adds them to waiting and calls flush(). flush() resolves waiting
 * ids to songs, claims newly kept ones in forLove and passes them to Offline.keep; unloved() and
 * byHand() shrink both sets.
 */
package app.ink.music

import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * Offline keeping that follows the heart: a song you love is a song you keep, and unloving one lets go of it again
 * unless something else still holds it. Persisted.
 */
object KeepLoved {
    private val _on = MutableStateFlow(true)
    val on: StateFlow<Boolean> = _on

    /** Whether the offer has been answered. */
    private val _offered = MutableStateFlow(false)
    val offered: StateFlow<Boolean> = _offered

    /** Loved ids already seen; null when none are recorded. */
    private var seen: Set<String>? = null

    /** What the feature is holding. Released when unloved, unless KeepMost also holds it. */
    private var forLove: Set<String> = emptySet()

    /** Loved songs queued to be kept and not yet handled. Persisted. */
    private var waiting: Set<String> = emptySet()

    private var started = false
    private val file = File(Home.dir, "keep-loved.json")
    /**
     * SupervisorJob keeps one failed launch from cancelling the scope, so later flushes still run.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** Loads the saved state and observes the loved ids. Idempotent. */
    fun start() {
        if (started) return
        started = true
        // If the file can't be read or parsed, every field keeps its default: on, not offered,
        // nothing seen, held or waiting.
        runCatching {
            val o = JSONObject(readText(file))
            // Any saved mode other than "off", or none, counts as on.
            _on.value = o.optString("mode", "always") != "off"
            _offered.value = o.optBoolean("offered")
            seen = o.optJSONArray("seen")?.let { set(it) }
            forLove = o.optJSONArray("forLove")?.let { set(it) } ?: emptySet()
            waiting = o.optJSONArray("waiting")?.let { set(it) } ?: emptySet()
        }
        scope.launch {
            // Library.songs only makes a library change rerun this block, so waiting ids that
            // song() could not resolve yet are retried.
            combine(Loved.ids, Library.songs) { ids, _ -> ids }.collect { ids ->
                synchronized(KeepLoved) {
                    val t = LoveKeeping.turn(ids, seen)
                    seen = t.seen
                    // seen advances even while off; only the queuing depends on on.
                    if (_on.value && t.keep.isNotEmpty()) waiting = waiting + t.keep
                    flush()
                }
            }
        }
    }

    /** Turns the feature on or off; off drops what is still waiting. */
    @Synchronized
    fun set(on: Boolean) {
        _on.value = on
        if (!on) waiting = emptySet()
        save()
        scope.launch { flush() }
    }

    /** Loved songs that are neither kept nor being kept, and that could be kept offline. */
    fun before(): List<Song> {
        val kept = Offline.kept.value + Offline.keeping.value.keys
        // Example: loved a, b, c with a kept and b downloading gives [c], if c resolves and is
        // keepable.
        return Loved.ids.value.filter { it !in kept }.mapNotNull { song(it) }.filter { Offline.keepable(it) }
    }

    /** Answers the offer; yes queues the songs from before() to be kept. */
    @Synchronized
    fun answer(keep: Boolean) {
        if (keep) waiting = waiting + before().map { it.id }
        _offered.value = true
        save()
        if (keep) scope.launch { flush() }
    }

    /**
     * Unloved. Forgets that it was seen and stops waiting for it; if this feature held it, lets it go unless KeepMost
     * still holds it.
     */
    @Synchronized
    fun unloved(id: String) {
        seen = seen?.minus(id); waiting = waiting - id
        // A song that was already kept when queued never entered forLove, so unloving it leaves it
        // offline.
        if (id in forLove) { forLove = forLove - id; if (!KeepMost.holds(id)) Offline.remove(listOf(id)) }
        save()
    }

    /** Whether this exact feature is what is holding that file. */
    fun holds(id: String): Boolean = id in forLove

    /**
     * Kept or removed by hand. If any of the ids is held or waiting here, the feature lets go of all of them.
     */
    @Synchronized
    fun byHand(ids: Collection<String>) {
        // Returns without saving when no id concerns this feature; otherwise every given id leaves
        // both sets.
        if (ids.none { it in forLove || it in waiting }) return
        forLove = forLove - ids.toSet(); waiting = waiting - ids.toSet()
        save()
    }

    /**
     * Runs from the collector and from launches in set() and answer(), so calls must not
     * interleave.
     */
    @Synchronized
    private fun flush() {
        if (!_on.value) { save(); return }
        if (waiting.isEmpty()) { save(); return }
        // Ids resolving to no song stay waiting; resolved but unkeepable ones are dropped below.
        val songs = waiting.mapNotNull { song(it) }
        // Only songs not already kept or being kept become held by this feature.
        val keep = songs.filter { Offline.keepable(it) }
        val have = Offline.kept.value + Offline.keeping.value.keys
        // Example: waiting {a, b} with a already kept: forLove gains only b, though both go to
        // Offline.keep.
        forLove = forLove + keep.filter { it.id !in have }.map { it.id }
        waiting = waiting - songs.map { it.id }.toSet()
        if (keep.isNotEmpty()) Offline.keep(keep, true)
        save()
    }

    /** Not every loved song is in the library; falls back to the loved tube songs. */
    private fun song(id: String): Song? = Library.song(id) ?: Loved.tubeSongs().firstOrNull { it.id == id }

    private fun set(a: JSONArray): Set<String> = (0 until a.length()).map { a.getString(it) }.toSet()

    private fun save() = runCatching {
        val o = JSONObject().put("mode", if (_on.value) "always" else "off").put("offered", _offered.value)
        // seen is written only when recorded, so a null seen reloads as null.
        seen?.let { o.put("seen", JSONArray(it.toList())) }
        writeText(file, o.put("forLove", JSONArray(forLove.toList()))
            .put("waiting", JSONArray(waiting.toList())).toString())
    }
}
