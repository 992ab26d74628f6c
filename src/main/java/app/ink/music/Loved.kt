/*
 * Keeps one published set of loved song ids, built from four sources: ids kept on the phone, ids
 * starred on the server, YouTube Music songs kept on the phone, and songs liked on the account.
 * start reads loved.json once. putServer and putTube then lay in the remote views, and toggle
 * sends each heart to the place that holds it. Every change rebuilds ids through publish. keep
 * writes the phone's sources and the dates back to the file in the background, and account likes
 * are never written.
 *
 * Draws a pixel heart for a song that shows, and toggles on click, whether the song's id is in the
 * collected Loved.ids set. Stations and episodes get nothing. Each click stores a timestamp, and
 * effects keyed on those timestamps run the animations: loving sets lovedAt, which drives a
 * two-second red flare, a blurred glow, a swell of the heart and five shards drifting upward. Any
 * click sets saidAt, which clears the caption after a delay. The heart's colour depends on three
 * things: the flare, the golden set and the loved set.
 */
package app.ink.music

import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import org.json.JSONArray
import org.json.JSONObject
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.BlurredEdgeTreatment
import androidx.compose.ui.draw.blur
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay

// Everything you've loved, kept in loved.json so a heart stays a heart.
//
// The mark has three places to live, and which one carries it depends on
// where the song came from. A local file keeps it on this phone. A song
// from your server is starred on the server. A song that came from YouTube
// Music is liked on your TubeAccount when one is signed in, and otherwise
// kept on this phone. All of them land in one set of ids.
object Loved {
    private val _ids = MutableStateFlow<Set<String>>(emptySet())
    val ids: StateFlow<Set<String>> = _ids

    private var local = emptySet<String>()
    private var server = emptySet<String>()

    // When each heart was made, against the song's id.
    private var dates = emptyMap<String, Long>()
    fun lovedAt(s: Song): Long? = dates[s.id]

    // YouTube Music songs hearted on this phone, kept exactly as those songs are.
    private val _tube = MutableStateFlow<List<Song>>(emptyList())
    val tube: StateFlow<List<Song>> = _tube

    internal val file = File(Home.dir, "loved.json")

    // The app-lifetime scope, not anything that gets cancelled.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    // One write at a time, in the order keep was called.
    private val writes = Dispatchers.IO.limitedParallelism(1)

    fun start() {
        runCatching {
            val o = JSONObject(readText(file))
            // A missing key gives an empty set. runCatching swallows a missing or broken file, and
            // any field assigned before the failure keeps its value.
            local = o.optJSONArray("ids")?.let { a -> (0 until a.length()).map { a.getString(it) }.toSet() } ?: emptySet()
            server = o.optJSONArray("server")?.let { a -> (0 until a.length()).map { a.getString(it) }.toSet() } ?: emptySet()
            _tube.value = o.optJSONArray("tube")?.let { a ->
                (0 until a.length()).map { songOf(a.getJSONObject(it)) }
            } ?: emptyList()
            // The "when" object maps each song id to the time of its heart, in milliseconds.
            dates = o.optJSONObject("when")?.let { w -> w.keys().asSequence().associateWith { w.getLong(it) } } ?: emptyMap()
        }
        // Let YouTube know every kept song.
        _tube.value.forEach { YouTube.remember(it) }
        publish()
    }

    // The server's view of your hearts, laid over what this phone knows, and
    // each heart's date with it.
    fun putServer(starred: Set<String>, at: Map<String, Long>) {
        server = starred
        // On a shared id the server's date replaces the phone's. Dates for songs the server no
        // longer stars stay in place.
        dates = dates + at
        publish()
        keep()
    }

    // Your YouTube Music hearts, as the account has them.
    fun putTube(songs: List<Song>) {
        // This replaces the previous list instead of merging with it. It lives only in memory, so
        // keep never saves it.
        liked = songs
        songs.forEach { YouTube.remember(it) }
        publish()
    }

    // The lines you've hearted on YouTube Music: the ones kept on this phone
    // merged with the account's, without duplicates.
    private var liked: List<Song> = emptyList()
    /**
     * Kept songs come first, so when an id appears twice the phone's copy wins.
     */
    fun tubeSongs(): List<Song> = (_tube.value + liked).distinctBy { it.id }

    /**
     * A union, so an id present in several sources shows up once.
     */
    @Synchronized private fun publish() { _ids.value = local + server + _tube.value.map { it.id } + liked.map { it.id } }

    // A custom station and an episode can't carry a heart.
    fun toggle(s: Song) {
        if (s.station || s.episode) return
        // This checks the published union, so a song loved through any source toggles off.
        val on = s.id !in _ids.value
        YourFrequency.loved(s, on)
        // A new heart is stamped with the current time, and removing the heart removes its date.
        dates = if (on) dates + (s.id to System.currentTimeMillis()) else dates - s.id
        if (s.server) {
            server = if (on) server + s.id else server - s.id
            scope.launch { Server.star(s.id, on) }
        } else if (s.tube && TubeAccount.who.value != null) {
            // Signed in: the heart lives on your YouTube Music account, and this
            // phone drops its own copy.
            TubeAccount.like(s, on)
            // New likes go to the front of the in-memory list.
            liked = if (on) listOf(s) + liked else liked.filter { it.id != s.id }
            // Dropping the phone's copy means the next keep leaves this song out of the file.
            _tube.value = _tube.value.filter { it.id != s.id }
        } else if (s.tube) {
            // Signed out: the heart stays on this phone, like a local file.
            _tube.value = if (on) _tube.value + s else _tube.value.filter { it.id != s.id }
        } else {
            local = if (on) local + s.id else local - s.id
        }
        publish()
        keep()
        // Runs only when a heart is removed.
        if (!on) KeepLoved.unloved(s.id)
        scope.launch { LastFm.love(Home.dir, s.artist, s.title, on) }
        SyncHub.loved(s, on)
    }

    private fun keep() {
        val o = JSONObject().put("ids", JSONArray(local.toList()))
            .put("server", JSONArray(server.toList()))
        val tube = JSONArray()
        _tube.value.forEach { tube.put(json(it)) }
        val text = o.put("tube", tube).put("when", JSONObject(dates)).toString()
        // The text is built before the launch, so the write saves the state at the time of this
        // call. A failed write is ignored.
        scope.launch(writes) { runCatching { Home.write(file, text) } }
    }
}

/**
 * Seven columns by six rows; the main heart, the glow and the shards all draw this same pattern,
 * so they line up.
 */
val HEART = listOf(
    ".##.##.",
    "#######",
    "#######",
    ".#####.",
    "..###..",
    "...#...",
)

val RED = Color(0xFFE8302A)

/**
 * cell is the size of one pattern pixel, and the blur radius, the shard travel and the caption
 * offset all scale with it; cell * 9 puts the caption clear above the six-row heart.
 */
@Composable
fun Heart(song: Song?, cell: Dp = 3.dp, modifier: Modifier = Modifier) {
    // stations and episodes get no heart
    if (song?.station == true || song?.episode == true) return
    val loved by Loved.ids.collectAsState()
    // A null song is never on, so it shows mid ink and its click does nothing.
    val on = song != null && song.id in loved
    // Zero means nothing has been loved in this composition; each new timestamp restarts every
    // effect keyed on it.
    var lovedAt by remember { mutableLongStateOf(0L) }

    // the moment of love: the heart flares red and dissolves into a
    // burst of shards that drift upward and fade
    var red by remember { mutableStateOf(false) }
    var said by remember { mutableStateOf<String?>(null) }
    var saidAt by remember { mutableLongStateOf(0L) }
    // Loving again within two seconds cancels the running delay and restarts the flare from the
    // beginning.
    LaunchedEffect(lovedAt) {
        if (lovedAt > 0L) {
            red = true
            delay(2000)
            red = false
        }
    }
    LaunchedEffect(saidAt) {
        if (saidAt > 0L) {
            delay(1200)
            said = null
        }
    }
    // Unloving mid-flare drops red at once, so the colour falls back without waiting out the two
    // seconds.
    LaunchedEffect(on) { if (!on) red = false }

    // the golden egg wins over the heart unless it is flaring red
    val golden by EggsNow.golden.collectAsState()
    val colour by animateColorAsState(
        when {
            // A golden song that is also loved shows gold, except during the flare, when it shows
            // red.
            song != null && song.id in golden && !red -> GOLD
            on -> RED
            else -> Ink.mid
        },
        tween(if (red) 150 else 260, easing = Motion.expo),
        label = "heart",
    )
    // The glow fades in over 150 ms and fades out over 600 ms.
    val glow by animateFloatAsState(
        if (red) 0.55f else 0f,
        tween(if (red) 150 else 600),
        label = "glow",
    )
    // the filled heart swells while shards drift up and fade
    val swell = remember { Animatable(1f) }
    // rise runs from 0 to 1; it rests at 1, which keeps the shards hidden.
    val rise = remember { Animatable(1f) }
    LaunchedEffect(lovedAt) {
        if (lovedAt == 0L) return@LaunchedEffect
        // the heart rises: swells, the shards leave, it relaxes
        coroutineScope {
            launch {
                swell.animateTo(1.25f, tween(150))
                swell.animateTo(1f, tween(400))
            }
            launch {
                rise.snapTo(0f)
                rise.animateTo(1f, tween(1500))
            }
        }
    }

    Box(modifier, contentAlignment = Alignment.Center) {
        // The glow layer is composed only while it is visible.
        if (glow > 0f) {
            Box(
                Modifier
                    .graphicsLayer {
                        alpha = glow
                        scaleX = swell.value; scaleY = swell.value
                    }
                    .blur(cell, BlurredEdgeTreatment.Unbounded),
            ) { Sprite(HEART, RED, cell) }
        }
        if (rise.value < 1f) {
            val p = rise.value
            // For i = 1 at p = 0.5, up is 0.95 * 0.5, so the shard rises 7.6 cells, its alpha is
            // 0.5 * 0.75 = 0.375 and its scale is 0.57.
            for (i in 0 until 5) {
                val side = listOf(-1.6f, -0.7f, 0.1f, 0.9f, 1.7f)[i] + 0f
                val up = (0.7f + (i % 3) * 0.25f) * p
                Box(
                    Modifier.graphicsLayer {
                        translationX = side * cell.toPx() * 4 * p
                        translationY = -up * cell.toPx() * 16
                        alpha = (1f - p) * (if (i % 2 == 0) 1f else 0.75f)
                        scaleX = 0.45f + (i % 2) * 0.12f
                        scaleY = scaleX
                    },
                ) { Sprite(HEART, RED, cell) }
            }
        }
        Box(Modifier.graphicsLayer { scaleX = swell.value; scaleY = swell.value }) {
            Pixel(HEART, if (on) "unlove" else "love", colour, cell = cell, onClick = {
                song?.let { s ->
                    if (s.id !in loved) {
                        // The caption is chosen from the collected snapshot before toggle runs, so
                        // it reflects the state the click changes from.
                        lovedAt = System.currentTimeMillis()
                        said = "loved"
                    } else {
                        said = "not loved"
                    }
                    saidAt = System.currentTimeMillis()
                    // The caption and the timestamps are set before the toggle, so the heart
                    // redraws when the ids flow updates.
                    Loved.toggle(s)
                }
            })
        }
        // a short caption above the heart after toggling
        said?.let { w ->
            Box(
                Modifier
                    .align(Alignment.TopCenter)
                    .offset(y = -(cell * 9))
                    .wrapContentWidth(unbounded = true)
                    .background(Ink.black)
                    .padding(horizontal = 4.dp),
            ) {
                // Only the "loved" caption is red; "not loved" uses mid ink.
                BasicText(
                    w,
                    style = pixel(12.sp, if (w == "loved") RED else Ink.mid),
                    softWrap = false,
                    maxLines = 1,
                )
            }
        }
    }
}
