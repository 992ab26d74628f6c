/*
 * Keeps the tours widget's state (chosen city, forecast of shows, loading flag) in state flows and
 * mirrors them to JSON files in Home.dir. start loads the files once, choose saves the city, and
 * freshen rebuilds the forecast: it ranks the user's artists, looks each up with bounded
 * parallelism, merges the results with shows kept for failed lookups, resolves their places
 * through a cached map, and saves the result. The shows file's modification time acts as the
 * once-a-day throttle, and the reading flag stops two refreshes from overlapping.
 */
package app.ink.music

import java.io.File
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import org.json.JSONObject

// The tours widget's data: the chosen city and the forecast of shows
object OnTour {
    val place = MutableStateFlow<Tours.Place?>(null)
    val shows = MutableStateFlow<List<Tours.Show>>(emptyList())
    /**
     * Serves both as a visible loading state and as the lock that freshen takes with
     * compareAndSet.
     */
    val reading = MutableStateFlow(false)

    private val placeFile: File get() = File(Home.dir, "tour-city.json")
    private val showsFile: File get() = File(Home.dir, "tours.json")
    private val placesFile: File get() = File(Home.dir, "tour-places.json")
    private const val DAY = 24 * 60 * 60_000L
    @Volatile private var started = false

    // from disk only: the city and the last forecast
    fun start() {
        if (started) return
        started = true
        Tours.trace = { Log.d("tours: $it") }
        // A missing or malformed file leaves the city null and the shows empty instead of
        // throwing.
        place.value = runCatching { Tours.Place.of(JSONObject(readText(placeFile))) }.getOrNull()
        shows.value = runCatching { Tours.read(readText(showsFile)) }.getOrDefault(emptyList())
    }

    // sets the city and keeps it on disk; a null city deletes the file
    fun choose(p: Tours.Place?) {
        place.value = p
        runCatching { if (p == null) placeFile.delete() else writeText(placeFile, p.json().toString()) }
    }

    // asking needs a Ticketmaster key or a Spotify pass
    fun askable(): Boolean =
        Tours.ticketmasterKey.isNotBlank() || SpotifyHanded.pass.value != null

    // ask where the artists play: at most once a day unless now is set
    suspend fun freshen(now: Boolean = false) {
        start()
        if (place.value == null || !askable()) return
        // The age is taken from the file's modification time: a forecast written 23 hours ago is
        // kept, one from 25 hours ago is asked again.
        if (!now && showsFile.exists() && System.currentTimeMillis() - showsFile.lastModified() < DAY) return
        // A second concurrent call returns at once rather than waiting for the running one.
        if (!reading.compareAndSet(false, true)) return
        try {
            val (read, failed) = withContext(Dispatchers.IO) { read(yours(), SpotifyHanded.pass.value) }
            // for artists whose Spotify lookup failed, keep the shows already known
            val kept = shows.value.filter { Search.fold(it.artist) in failed }
            val found = withContext(Dispatchers.IO) { placed(Tours.merge(read, kept)) }
            // Returning here skips the write, so the file keeps its old timestamp and the next
            // call asks again; the finally still clears reading.
            if (found.isEmpty() && shows.value.isNotEmpty()) return // an empty result does not replace a known forecast
            shows.value = found
            runCatching { writeText(showsFile, Tours.write(found)) }
            Log.d("tours: ${found.size} shows")
        } finally { reading.value = false }
    }

    // artists heard in the last year, then the library's, each by count, deduplicated by folded name
    private fun yours(): List<String> {
        // Only the part of an artist string before the first ", " is counted.
        val since = System.currentTimeMillis() - 365 * DAY
        val heard = History.read().filter { it.at > since }
            .groupingBy { it.artist.substringBefore(", ").trim() }.eachCount().filterKeys { it.isNotBlank() }
            .entries.sortedByDescending { it.value }.map { it.key }
        val library = Library.songs.value
            .groupingBy { (it.albumArtist.ifBlank { it.artist }).substringBefore(", ").trim() }.eachCount()
            .entries.sortedByDescending { it.value }.map { it.key }
        // Listening history comes first, and distinctBy keeps the first spelling, so an artist in
        // both lists takes its history rank; the list is capped at 40.
        return (heard + library)
            .filter { it.isNotBlank() && !it.equals("various artists", true) && !it.startsWith("[") }
            .distinctBy { Search.fold(it) }.take(40)
    }

    // at most four lookups at a time
    // also returns the folded names whose Spotify lookup failed
    private suspend fun read(artists: List<String>, pass: SpotifyCanvas.Pass?): Pair<List<Tours.Show>, Set<String>> = coroutineScope {
        val gate = Semaphore(4)
        val failed = ConcurrentHashMap.newKeySet<String>()
        // Every artist gets a coroutine at once, but each waits for one of the four permits before
        // calling out.
        val each = artists.map { a -> async {
            gate.withPermit {
                val onSpotify = if (pass != null)
                    runCatching { Tours.spotify(a, pass) }.onFailure { failed += Search.fold(a) }.getOrNull() else null
                (onSpotify ?: emptyList()) to Tours.ticketmaster(a)
            }
        } }.awaitAll()
        // Failed names are folded with Search.fold, the same key freshen uses to pick which known
        // shows to keep.
        Tours.merge(each.flatMap { it.first }, each.flatMap { it.second }) to failed
    }

    private fun placed(shows: List<Tours.Show>): List<Tours.Show> {
        // A missing or unreadable cache file starts from an empty map.
        val known = runCatching { JSONObject(readText(placesFile)).let { o -> o.keys().asSequence().associateWith { o.getString(it) }.toMutableMap() } }
            .getOrDefault(HashMap())
        val out = Tours.placed(shows, known)
        // The mutable map is written back after Tours.placed, so any entries it leaves there are
        // reused on the next run.
        runCatching { writeText(placesFile, JSONObject(known as Map<*, *>).toString()) }
        return out
    }

    fun near(all: List<Tours.Show>, p: Tours.Place): List<Tours.Show> {
        // LocalDate.toString gives yyyy-MM-dd, which sorts the same as a string and as a date, so
        // the string comparison holds when day uses that form.
        val today = java.time.LocalDate.now().toString()
        return Tours.near(all, p).filter { it.day >= today }  // only shows from today on
    }
}
