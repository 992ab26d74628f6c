/*
 * Keeps, for each mood, a weekly-drawn list of songs and a cover image, saved in a JSON cache file
 * and published through a StateFlow. start loads the cache and the week each mood was drawn, then
 * redraws only moods that are missing or stale, three at a time, saving the whole map after each
 * one. play uses the kept songs or fetches fresh ones, resolves eight to start playback, then
 * resolves more in the background and queues them.
 */
package app.ink.music

import java.io.File
import java.time.LocalDate
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Remembers the album art and songs behind each mood, across sessions.
 */
object Moodboard {

    /** A remembered mood: the artwork plus the songs it stands for. */
    data class Kept(val songs: List<Pair<String, String>>, val art: String?)

    /** Each mood's kept songs and art, by mood key. */
    val kept = MutableStateFlow<Map<String, Kept>>(emptyMap())

    /**
     * The SupervisorJob keeps a failed start job from cancelling play's background lookups, which
     * share this scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val file = File(Home.cache, "ink-moods.json")

    /** The background lookups of the mood last played. */
    private var rest: Job? = null

    /** The current week, counted from the epoch. */
    private fun week() = LocalDate.now().toEpochDay() / 7

    /** The week each mood's kept songs were actually drawn. */
    private val madeIn = ConcurrentHashMap<String, Long>()

    /** One writer to the cache file at a time. */
    private val writing = Mutex()

    /**
     * Set before the launch, so later calls return at once even if loading fails.
     */
    private var started = false

    /**
     * Start gathering the moods, once, quietly.
     * Moods already kept for this week are skipped.
     */
    fun start() {
        if (started) return
        started = true
        scope.launch {
            // A missing or unreadable file gives null and leaves kept empty, so every mood is
            // drawn.
            runCatching { JSONObject(file.readText()) }.getOrNull()?.let { o ->
                kept.value = read(o)
                // An entry without its own week falls back to the file's top-level week.
                InkMoods.ALL.forEach { m ->
                    o.optJSONObject(m.key)?.let { madeIn[m.key] = it.optLong("week", o.optLong("week")) }
                }
            }
            val week = week()
            // Current moods come first; distinct keeps their first place, so they are looked up
            // before the others.
            val todo = (InkMoods.now() + InkMoods.ALL).distinct()
                .filter { madeIn[it.key] != week || it.key !in kept.value }
            if (todo.isEmpty()) return@launch
            // at most three moods are looked up at once
            val sem = Semaphore(3)
            coroutineScope {
                todo.forEach { mood ->
                    launch {
                        sem.acquire()
                        try {
                            val songs = InkMoods.songs(mood, LastFm.key, week)
                            if (songs.isEmpty()) return@launch         // no songs -> no mood
                            // the first cover found among the first four songs, pausing between lookups
                            val cover = songs.take(4).firstNotNullOfOrNull { (t, a) ->
                                Curation.cover(t, a, false).also { delay(400) }
                            }
                            // When none of the four songs has a cover, the mood keeps its earlier
                            // art.
                            val art = cover ?: kept.value[mood.key]?.art
                            // Reading kept, adding one mood and saving happen under one lock, so
                            // parallel moods never overwrite each other's entries.
                            writing.withLock {
                                madeIn[mood.key] = week
                                kept.value = kept.value + (mood.key to Kept(songs, art))
                                // A failed write is ignored; the new songs stay in memory for this
                                // session.
                                runCatching { Home.write(file, write(kept.value).toString()) }
                            }
                        } finally { sem.release() }
                    }
                }
            }
        }
    }

    /**
     * Moods with no entry or no songs array are left out, and keys outside InkMoods.ALL are
     * dropped.
     */
    private fun read(o: JSONObject): Map<String, Kept> = InkMoods.ALL.mapNotNull { m ->
        val k = o.optJSONObject(m.key) ?: return@mapNotNull null
        val arr = k.optJSONArray("songs") ?: return@mapNotNull null
        m.key to Kept(
            (0 until arr.length()).map { val p = arr.getJSONArray(it); p.getString(0) to p.getString(1) },
            k.optString("art").ifEmpty { null },
        )
    }.toMap()

    /**
     * Missing art is saved as an empty string, which read turns back into null; a mood with no
     * recorded week is saved as 0, which never matches the current week, so it is redrawn.
     */
    private fun write(all: Map<String, Kept>) = JSONObject()
        .put("week", week())
        .also { o ->
            all.forEach { (key, k) ->
                o.put(key, JSONObject()
                    .put("art", k.art ?: "").put("week", madeIn[key] ?: 0L)
                    .put("songs", JSONArray(k.songs.map { JSONArray(listOf(it.first, it.second)) })))
            }
    }

    /** Plays the mood's songs; false when none could be found. */
    suspend fun play(m: InkMoods.Mood): Boolean {
        val songs = kept.value[m.key]?.songs?.shuffled()
            ?: withContext(Dispatchers.IO) { InkMoods.songs(m, LastFm.key, week()) }.shuffled()
        if (songs.isEmpty()) return false
        // With 30 songs, 8 are resolved now and the other 22 later in chunks of 8, 8 and 6.
        val found = find(songs.take(8))
        if (found.isEmpty()) return false
        // a pressed mood turns the radio on
        if (!Player.radio.value) Player.radio(true)
        rest?.cancel()
        Player.play(found)
        // the rest of the mood is found in the background, eight at a time, and queued after the last song
        rest = scope.launch {
            // take(40) caps the background lookups, so at most 48 songs are tried in all.
            for (chunk in songs.drop(8).take(40).chunked(8)) {
                val more = find(chunk).takeIf { it.isNotEmpty() } ?: continue
                // Runs on Main and appends after the queue's last song; a chunk is dropped when
                // the queue is empty.
                withContext(Dispatchers.Main) { Player.queue.value.lastOrNull()?.let { Player.follow(it, more) } }
            }
        }
        return true
    }

    /** Looks up every song on YouTube at once and keeps the ones found. */
    private suspend fun find(songs: List<Pair<String, String>>) = withContext(Dispatchers.IO) {
        coroutineScope {
            // Lookups run in parallel; songs that were not found are removed, and the others keep
            // their order.
            songs.map { (title, artist) -> async { YouTube.find(title, artist) } }.awaitAll().filterNotNull()
        }
    }
}
