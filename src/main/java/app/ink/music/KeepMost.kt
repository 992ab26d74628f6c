/*
 * Keeps a chosen number of the most-played songs offline and redoes the choice at most once per
 * calendar day. start restores the settings and the last chosen set from a JSON file, then loops
 * on an IO coroutine calling look. set, choose and byHand change the settings or the set and
 * persist them through save. forMost and day are the shared state, and clearing day makes the next
 * look choose again.
 */
package app.ink.music

import java.io.File
import java.time.LocalDate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * Most-played keeping, a device preference like KeepLoved: once a day it looks at what you've
 * played (LoveKeeping.mostPlayed over the listening history) and keeps the top songs offline.
 *
 * Only songs from the library that Offline.keepable accepts can be fetched, so fewer than asked
 * may be kept.
 *
 * Songs KeepLoved holds are never un-kept by this.
 */
object KeepMost {
    /**
     * Holds on, n, charging, forMost and day; save rewrites all five at once.
     */
    private val file = File(Home.dir, "keep-most.json")

    /** The sizes it can fill to. */
    val counts = listOf(25, 50, 100, 200)

    private val _on = MutableStateFlow(false)
    /** On/off. Off = nothing done, nothing kept. */
    val on: StateFlow<Boolean> = _on

    /**
     * Starts at 50, which is also the fallback when the stored size isn't one of counts.
     */
    private val _n = MutableStateFlow(50)
    /** How many top songs it fills. */
    val n: StateFlow<Int> = _n

    private val _charging = MutableStateFlow(false)
    /** Whether it only looks again while the phone is on its charger. */
    val charging: StateFlow<Boolean> = _charging

    /** What it last chose. */
    private var forMost = emptySet<String>()

    /** The day it last looked. Empty = run again soon. */
    private var day = ""

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var started = false

    /**
     * Wire it up: read what it last chose, look after a minute and then every hour — every ten
     * minutes instead while it only looks on the charger and hasn't looked today yet.
     */
    fun start() {
        if (started) return
        started = true
        // A missing or unparsable file is ignored, so the defaults above stay in place.
        runCatching {
            val json = JSONObject(file.readText())
            _on.value = json.optBoolean("on")
            // A stored size outside counts, such as 30, falls back to 50.
            _n.value = json.optInt("n", 50).takeIf { it in counts } ?: 50
            _charging.value = json.optBoolean("charging")
            forMost = json.optJSONArray("forMost")
                ?.let { arr -> (0 until arr.length()).map(arr::getString).toSet() }
                ?: emptySet()
            // Stored as LocalDate.toString (yyyy-MM-dd), the same form today() compares against.
            day = json.optString("day")
        }
        scope.launch {
            delay(60_000L)
            while (true) {
                // Example: with the charger rule on and today not yet done, the loop waits 600000
                // ms (10 minutes), otherwise 3600000 ms (an hour).
                look()
                // On charger rule but still not caught up today: check again in ten minutes
                // rather than an hour.
                delay(
                    if (_charging.value && day != today()) 600_000L
                    else 3_600_000L,
                )
            }
        }
    }

    /**
     * Turned off, it un-keeps what it was keeping — unless KeepLoved holds it.
     */
    @Synchronized
    fun set(on: Boolean) {
        _on.value = on
        // Clearing day makes look run again even if it already ran today.
        day = ""
        if (!on) {
            // Only this object's own picks are removed, and those KeepLoved holds are skipped.
            Offline.remove(forMost.filterNot(KeepLoved::holds))
            forMost = emptySet()
        }
        save()
        if (on) scope.launch { look() }
    }

    /**
     * Set the size and/or the charger rule, and look at once.
     */
    @Synchronized
    fun choose(n: Int = _n.value, charging: Boolean = _charging.value) {
        _n.value = n
        _charging.value = charging
        // Without this reset, the look launched below would return at once on a day already done.
        day = ""
        save()
        scope.launch { look() }
    }

    /**
     * Whether it's what put this one here right now.
     */
    fun holds(id: String) = id in forMost

    /**
     * You took these off by hand. Drop them from what it's keeping without touching the files.
     */
    @Synchronized
    fun byHand(ids: Collection<String>) {
        if (ids.none { it in forMost }) return
        // Only forgets the ids; the kept songs themselves are left alone.
        forMost = forMost - ids.toSet()
        save()
    }

    /**
     * Look, and if the day's gone: take the current top N by most played — counting what's
     * already kept or keepable — un-keep last time's, keep this time's. Records the day only
     * once it's settled.
     */
    @Synchronized
    private fun look() {
        if (!_on.value || day == today()) return
        // Under the charger rule day stays unset, so the loop's ten-minute wait retries soon.
        if (_charging.value && !Power.charging()) return

        // Asks for a wider list than N, since not every top song can be kept.
        val toPlay = History.read().map { it.id to it.at }
        val now = System.currentTimeMillis()
        val want = _n.value
        val kept = Offline.kept.value + Offline.keeping.value.keys
        val today = ArrayList<String>()
        val toKeep = ArrayList<Song>()
        // Fill up to N with songs already kept, or keepable from the library.
        for (id in LoveKeeping.mostPlayed(toPlay, now, want * 8)) {
            if (today.size >= want) break
            // A song already kept or being fetched counts toward N but doesn't join forMost unless
            // it was there already.
            if (id in kept) today.add(id)
            else Library.song(id)?.takeIf(Offline::keepable)?.let {
                today.add(id); toKeep.add(it)
            }
        }
        // With nothing found it doesn't record the day or touch forMost, so the next tick tries
        // again.
        if (today.isEmpty()) return

        // Last time's picks that fell out of today's top N.
        val unkept = forMost - today.toSet()
        // Never un-keep a song KeepLoved holds.
        Offline.remove(unkept.filterNot(KeepLoved::holds))
        // Keep what's still on the list and add what's being fetched now.
        forMost = (forMost - unkept) + toKeep.map(Song::id)

        if (toKeep.isNotEmpty()) Offline.keep(toKeep, true)

        // Set only after the changes are handed off, so an early return above leaves the day open
        // for a retry.
        day = today()
        save()
    }

    private fun today() = LocalDate.now().toString()

    /**
     * Write failures are swallowed; the in-memory state still holds.
     */
    private fun save() = runCatching {
        file.writeText(
            JSONObject()
                .put("on", _on.value)
                .put("n", _n.value)
                .put("charging", _charging.value)
                .put("forMost", JSONArray(forMost.toList()))
                .put("day", day)
                .toString()
        )
    }
}
