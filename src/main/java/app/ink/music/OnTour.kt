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
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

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

/*
 * shows a shelf of upcoming concerts near the listener's chosen city, along with a city picker and
 * the card drawn for each show. OnTourShelf reads the place and show lists from OnTour's state
 * flows and filters the shows with OnTour.near. If no place is set, or the user asks to change
 * city, it shows CityPicker instead. A picked city goes back through OnTour.choose. When nothing
 * is near, the shelf draws nothing at all.
 */
@Composable
fun OnTourShelf() {
    // keyed on Unit, so freshen starts once when the shelf enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { OnTour.freshen() }
    val place by OnTour.place.collectAsState()
    val shows by OnTour.shows.collectAsState()
    // lets the picker replace the shelf even after a place is set; the picker's callback clears
    // it.
    var choosing by remember { mutableStateOf(false) }
    // local copy so the null check smart-casts; a delegated property can't be smart-cast.
    val p = place
    if (p == null || choosing) {
        // no city yet: ask for one only when shows can be found (a ticketmaster key or a spotify sign-in)
        if (Tours.ticketmasterKey.isNotBlank() || SpotifyHanded.handedAt != 0L)
            Column { Section("ON TOUR NEAR YOU", "your artists' shows. your city?"); CityPicker { choosing = false } }
        return
    }
    // the filter reruns only when the show list or the place changes.
    val near = remember(shows, p) { OnTour.near(shows, p) }
    if (near.isEmpty()) return // nothing near: no shelf at all
    // keeps the part before the first comma, so "Austin, TX" shows as "austin".
    val city = p.name.substringBefore(",").lowercase()
    Column {
        Section("ON TOUR NEAR YOU", "your artists, around $city") {
            Word("change city", pixel(12.sp, Ink.mid), touch = 8.dp) { choosing = true }
        }
        Shelf(near.size, 190.dp, Modifier, 16.dp) { each ->
            items(near, key = { it.artist + it.day + it.city }) { show -> TourStub(show, Modifier.width(each)) {} }
        }
    }
}

// typed city is looked up once typing has paused for a moment
@Composable
fun CityPicker(onChosen: () -> Unit = {}) {
    val scope = rememberCoroutineScope()
    var typed by remember { mutableStateOf("") }
    // keyed on typed, so each keystroke cancels the pending delay and restarts it; the lookup runs
    // only once typing has been still for 350 ms.
    val found by produceState(emptyList<Tours.Place>(), typed) {
        delay(350); value = withContext(Dispatchers.IO) { cityPickerFound(typed) }
    }
    Column(Modifier.width(420.dp)) {
        Field("city", typed, { typed = it }, "your city", onDone = {})
        found.forEach { c ->
            Word(c.name.lowercase(), pixel(14.sp), Modifier.padding(bottom = 6.dp), 6.dp) {
                // clearing typed restarts the lookup above with an empty query; onChosen lets the
                // caller hide the picker.
                OnTour.choose(c); typed = ""; onChosen()
                scope.launch { cityPickerChosen() }
            }
        }
    }
}

// one show: day big, artist big, venue and city beneath.
@Composable
private fun TourStub(s: Tours.Show, modifier: Modifier, onClick: () -> Unit) {
    // a day that fails to parse gives null; the card then leaves the weekday blank and shows the
    // raw day string.
    val date = remember(s.day) { runCatching { LocalDate.parse(s.day) }.getOrNull() }
    // width over height is 0.82, so cards come out slightly taller than wide; indication is null,
    // so a tap draws no ripple.
    Column(modifier.aspectRatio(0.82f).border(1.dp, Ink.line).clickable(interactionSource = remember { MutableInteractionSource() }, indication = null, onClick = felt(onClick = onClick)).padding(14.dp)) {
        BasicText(date?.dayOfWeek?.getDisplayName(java.time.format.TextStyle.FULL, Locale.ENGLISH)?.lowercase() ?: "", style = pixel(12.sp, Ink.mid))
        BasicText(date?.let { DateTimeFormatter.ofPattern("MMM d", Locale.ENGLISH).format(it).uppercase() } ?: s.day, style = headline(30.sp), maxLines = 1)
        Spacer(Modifier.height(10.dp))
        BasicText(s.artist.uppercase(), style = headline(16.sp).copy(lineHeight = 18.sp), maxLines = 2, overflow = TextOverflow.Ellipsis)
        // takes up all spare height, pushing venue, city and "tickets" to the bottom of the card.
        Spacer(Modifier.weight(1f))
        BasicText(s.venue.lowercase(), style = pixel(12.sp), maxLines = 2, overflow = TextOverflow.Ellipsis)
        BasicText(s.city.lowercase(), style = pixel(12.sp, Ink.mid), maxLines = 1, overflow = TextOverflow.Ellipsis)
        Spacer(Modifier.height(6.dp))
        BasicText("tickets", style = pixel(12.sp, Ink.mid))
    }
}

// The places called what was typed; nothing is asked while nothing is typed.
private fun cityPickerFound(typed: String): List<Tours.Place> =
    if (typed.isBlank()) emptyList() else Tours.cities(typed.trim())

// A city was chosen: the shows are read again for it.
private suspend fun cityPickerChosen() = OnTour.freshen(now = true)
