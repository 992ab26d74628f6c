/*
 * Plays the queue through two mpv decks: a playing deck and a spare that is paused and silent,
 * which Crossfade can load ahead and swap in through become. Queue, now-playing, position and
 * settings are published as state flows, and each deck has a daemon listener thread that turns mpv
 * events into updates of index, duration and position. Most of those updates end in tell, which
 * closes out timing, tops up radio, publishes Now, scrobbles and saves the queue. While casting,
 * commands go to Casting and the local queue waits in waiting until castEnded. start must run
 * first, since most calls return early while mpv is null.
 */
package app.ink.music

import java.io.File
import java.util.Collections
import java.util.Locale
import java.util.concurrent.CompletableFuture
import javax.swing.SwingUtilities
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

// A bare stream file name or .pls/.m3u playlist.
private val STREAM_FILE = Regex(
    """^[\w.-]+\.(aac|mp3|ogg|opus|flac|m3u8?|pls|aacp)$""",
    RegexOption.IGNORE_CASE
)

object Player {
    /**
     * Songs kept in the playing deck's playlist order; every change here is paired with a matching
     * playlist command on the playing deck, so a queue index and an mpv playlist-pos mean the same
     * song.
     */
    internal val _queue = MutableStateFlow<List<Song>>(emptyList())
    val queue: StateFlow<List<Song>> = _queue
    /**
     * playing is the inverse of paused at the time tell ran, and duration is in milliseconds.
     */
    data class Now(val song: Song, val index: Int, val playing: Boolean, val duration: Long)
    private val _now = MutableStateFlow<Now?>(null)
    val now: StateFlow<Now?> = _now

    val onAir = MutableStateFlow<OnAir.Said?>(null)
    /**
     * Playback position in milliseconds, taken from time-pos or, while casting, extrapolated by
     * the ticker.
     */
    val position = MutableStateFlow(0L)
    val trouble = MutableStateFlow<String?>(null)
    /**
     * Holds the package-manager command from install when the mpv library could not be loaded on a
     * platform other than mac or Windows.
     */
    val missing = MutableStateFlow<String?>(null)
    val heard = MutableStateFlow<Heard?>(null)

    /**
     * Missing, unreadable or non-numeric files fall back to 100, and stored values are clamped, so
     * a file holding 150 gives 100.
     */
    val volume = MutableStateFlow(runCatching { File(Home.dir, "volume").readText().trim().toInt() }.getOrDefault(100).coerceIn(0, 100))
    val muted = MutableStateFlow(false)
    /**
     * Shuffle is on whenever the file exists, whatever it contains.
     */
    val shuffle = MutableStateFlow(File(Home.dir, "shuffle").exists())
    /**
     * 0 plays the queue once, 1 loops the whole playlist and 2 loops the current file, matching
     * how repeat() and deck() set loop-playlist and loop-file.
     */
    val repeat = MutableStateFlow(runCatching { File(Home.dir, "repeat").readText().trim().toInt() }.getOrDefault(0).coerceIn(0, 2))

    /**
     * target is passed to loudnorm as its integrated loudness I; even switches replaygain tags on,
     * and measured switches loudnorm on.
     */
    data class Sound(val device: String = "auto", val exclusive: Boolean = false, val even: Boolean = true, val measured: Boolean = false, val target: Int = -14) {
        // Replaygain tags are used only when they would not stack with loudnorm or be bypassed by
        // exclusive output, so turning measured on turns replaygain off.
        val tagged get() = even && !measured && !exclusive
    }

    internal val soundFile = File(Home.dir, "sound.json")
    val sound = MutableStateFlow(
        runCatching {
            // An absent or malformed file yields Sound() as a whole, while a readable file with
            // missing keys falls back key by key to the same defaults.
            val o = org.json.JSONObject(soundFile.readText())
            Sound(
                o.optString("device", "auto"), o.optBoolean("exclusive"),
                o.optBoolean("even", true), o.optBoolean("measured"), o.optInt("target", -14),
            )
        }.getOrDefault(Sound())
    )

    val outputTrouble = MutableStateFlow<String?>(null)
    /**
     * Set once an exclusive output was refused and the decks were switched to shared; sound()
     * clears it, so each settings change gets one fallback.
     */
    @Volatile private var shared = false

    /**
     * Exclusive output is requested on mac and Windows whenever it is chosen, but on Linux only
     * for a raw alsa/ device, so exclusive with a pipewire/ device on Linux stays shared.
     */
    private fun alone(s: Sound) = s.exclusive && (!Home.linux || s.device.startsWith("alsa/"))

    private fun everyOutput(): List<Pair<String, String>> {
        // Parses mpv's audio-device-list JSON into name and description pairs; with no deck, or
        // JSON that fails to parse, the list is empty.
        val json = mpv?.get("audio-device-list") ?: return emptyList()
        return runCatching {
            val a = org.json.JSONArray(json)
            (0 until a.length()).map { a.getJSONObject(it) }
                .map { it.optString("name") to it.optString("description") }
        }.getOrDefault(emptyList())
    }

    fun outputs(): List<Pair<String, String>> {
        val all = everyOutput()
        val auto = all.filter { it.first == "auto" }
        val pw = all.filter { it.first.startsWith("pipewire/") }
        val pulse = all.filter { it.first.startsWith("pulse/") }
        // Matches ALSA layout aliases such as alsa/front, alsa/surround51, alsa/sysdefault and
        // alsa/pipewire, and the bare alsa entry.
        val layouts = Regex("""^alsa/(front|surround\d+|sysdefault|pipewire)\b|^alsa$""")
        // PipeWire's devices first, then Pulse's, else the raw list without layout aliases and odd outputs
        val shown = when {
            pw.isNotEmpty() -> auto + pw
            pulse.isNotEmpty() -> auto + pulse
            else -> all.filter { it.first !in setOf("jack", "openal", "sdl") && !layouts.containsMatchIn(it.first) }
        }
        val chosen = sound.value.device
        // the chosen device stays listed even when the filter above left it out
        return shown + all.filter { it.first == chosen && shown.none { s -> s.first == chosen } }
    }

    /**
     * Runs on the IO scope after a load error mentioning the audio output; after 300 ms it drops
     * out if the decks were swapped meanwhile. A first failure in exclusive mode moves every deck
     * to shared output and replays the same index; any other failure stops on the song and records
     * stoppedAt, so the next toggle resumes there.
     */
    internal suspend fun outputFailed(m: Mpv, at: Int) {
        delay(300)
        if (mpv !== m) return
        if (sound.value.exclusive && !shared) {
            shared = true
            Log.d("output: exact output refused (another app has the device alone?): shared for now")
            outputTrouble.value = "exact output was refused (another app may have the device alone): shared for now"
            decks.forEach { it.set("audio-exclusive", "no"); it.command("ao-reload") }
            // jump is posted to the Swing thread rather than called from this coroutine.
            SwingUtilities.invokeLater { jump(at) }
        } else {
            Log.d("output: the sound output wouldn't open: stopped on the song, not skipped on")
            outputTrouble.value = "the sound output wouldn't open: stopped. choose an output, or play again"
            // toggle reads this and jumps here, instead of unpausing a deck that has stopped.
            stoppedAt = at
            SwingUtilities.invokeLater { m.command("stop", "keep-playlist") }
        }
    }

    // applies only what changed between the old and the new settings
    fun sound(to: Sound) {
        val was = sound.value
        // Clearing the fallback lets a new exclusive attempt fail over to shared again.
        shared = false
        outputTrouble.value = null
        sound.value = to
        if (to.exclusive && !was.exclusive) Crossfade.settle() // settle any crossfade before going exclusive
        decks.forEach { m ->
            if (to.device != was.device) m.set("audio-device", to.device)
            // Reloading the audio output makes mpv reopen it with the new exclusive setting.
            if (alone(to) != alone(was)) { m.set("audio-exclusive", if (alone(to)) "yes" else "no"); m.command("ao-reload") }
            if (to.tagged != was.tagged) m.set("replaygain", if (to.tagged) "album" else "no")
        }
        // The filter chain depends on measured, target and exclusive (exclusive empties it), so a
        // change to any of them rebuilds the chain on both decks.
        if (to.measured != was.measured || to.target != was.target || to.exclusive != was.exclusive) rechain()
        if (to.exclusive != was.exclusive) PipeWireRates.follow(to.exclusive)
        // The settings are written on the IO scope, and a failed write is ignored.
        scope.launch { app.ink.music.sound(to) }
    }

    // a chosen device missing from a known list falls back to auto; the watch puts it back when it shows up
    private var deviceWatch: Job? = null
    /**
     * A chosen device is replaced by auto only when mpv lists outputs and the device is not among
     * them; an empty list, with no deck or unreadable JSON, keeps the choice.
     */
    internal fun deviceNow(): String {
        val chosen = sound.value.device
        if (chosen == "auto") return chosen
        val there = everyOutput()
        if (there.isNotEmpty() && there.none { it.first == chosen }) return "auto"
        return chosen
    }
    /**
     * Started once, by the first deck() call. Every 3 seconds it sets each deck whose audio-device
     * differs from deviceNow, so an unplugged device falls back to auto and comes back when it is
     * listed again.
     */
    private fun watchDevice() {
        if (deviceWatch == null) deviceWatch = scope.launch { watchDeviceLoop() }
    }

    /**
     * The playing deck comes first, then the spare; an absent deck is left out.
     */
    internal val decks: List<Mpv> get() = listOfNotNull(mpv, spareDeck)

    /**
     * The queue as it stood when shuffle was turned on; null when there is no order to return to.
     */
    private var unshuffled: List<Song>? = null

    /**
     * paused, index and duration mirror the playing deck and are written mainly by the listener
     * thread.
     */
    @Volatile private var paused = true
    @Volatile internal var index = -1
    @Volatile private var duration = 0L

    /**
     * Milliseconds to seek to at the next Loaded event; it is cleared once applied.
     */
    @Volatile
    private var pendingSeek = 0L

    /**
     * Passed to mpv as replaygain-fallback, the gain used for files without replaygain tags.
     */
    const val UNTAGGED = -7f

    /**
     * The queue index where a failed output stopped playback, or -1 when nothing is held.
     */
    @Volatile private var stoppedAt = -1

    /**
     * A load error within 4 seconds of wentBackAt, on a song other than wentBackTo, is logged as
     * cut short and is not reported as a bad YouTube stream.
     */
    @Volatile internal var wentBackAt = 0L
    @Volatile internal var wentBackTo: String? = null
    /**
     * True while become rebuilds the new deck's playlist; playlist-pos events in that span leave
     * index alone.
     */
    @Volatile
    private var rebuilding = false

    /**
     * Guards mpv, spareDeck, index and rebuilding together, so the listener never sees a half-done
     * swap.
     */
    private val swap = Any()

    /**
     * Null before start, after a failed start and after close.
     */
    @Volatile internal var mpv: Mpv? = null

    @Volatile private var spareDeck: Mpv? = null
    /**
     * Filled by start alongside listened, the deck each thread listens to, which close zips with
     * listeners.
     */
    private val listeners = mutableListOf<Thread>()
    private val listened = mutableListOf<Mpv>()
    /**
     * SupervisorJob keeps one failing background job from cancelling the others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    internal fun active() = mpv
    internal fun spare() = spareDeck
    internal fun index() = index
    internal fun position() = position.value
    internal fun length() = duration
    internal fun isPaused() = paused
    /**
     * Crossfade needs both decks and a local session.
     */
    internal fun mixable() = !casting && mpv != null && spareDeck != null

    /**
     * Called when deck b is already playing queue[at] on its own. Deck b becomes the playing deck
     * and deck a the spare, and b's playlist is rebuilt around the current song. Each earlier song
     * is appended and moved to slot j: for at=2 the list goes [cur] to [q0,cur] to [q0,q1,cur],
     * then later songs are appended.
     */
    internal fun become(b: Mpv, at: Int) {
        val a = mpv ?: return
        val q = _queue.value
        synchronized(swap) {
            rebuilding = true
            mpv = b; spareDeck = a; index = at
            // The duration is taken from b at once, because b's playlist-pos events are ignored
            // while rebuilding.
            duration = ((b.get("duration")?.toDoubleOrNull() ?: 0.0) * 1000).toLong()
            paused = false
            for (j in 0 until at) { b.command("loadfile", where(q[j]), "append"); b.command("playlist-move", (j + 1).toString(), j.toString()) }
            for (j in at + 1 until q.size) b.command("loadfile", where(q[j]), "append")
            rebuilding = false
        }
        // Spare decks are built with both loops off, so the repeat mode is applied to b here.
        b.set("loop-playlist", if (repeat.value == 1) "inf" else "no")
        b.set("loop-file", if (repeat.value == 2) "inf" else "no")
        // When NowPlaying does not handle media keys, mpv's own handling moves with the playing
        // role.
        if (!NowPlaying.ours) {
            a.set("media-controls", "no"); a.set("input-media-keys", "no")
            b.set("media-controls", "yes"); b.set("input-media-keys", "yes")
        }
        // heard is cleared and recomputed against the new deck.
        heard.value = null
        hear(b)
        tell()
        NowPlaying.moved()
    }

    /**
     * While true, the local decks stay paused and queue, now and position reflect the cast device.
     */
    @Volatile internal var casting = false

    /**
     * castPos is the last reported cast position and castAt the elapsedRealtime when it was
     * reported; while castMoving, the ticker adds the elapsed time.
     */
    @Volatile internal var castPos = 0L
    @Volatile internal var castAt = 0L
    @Volatile internal var castMoving = false

    /**
     * keep does nothing until restore has finished, so an empty queue at launch cannot overwrite
     * the saved one.
     */
    @Volatile
    private var restored = false

    /**
     * keptAt and placeAt are the times of the last periodic queue save and episode-place save.
     */
    private var keptAt = 0L
    private var placeAt = 0L
    private var gliding: Job? = null
    /**
     * The local queue, parked while a cast device plays.
     */
    private var waiting: List<Song> = emptyList()
    private var ticking: Job? = null

    /**
     * Reads ID and ID_LIKE from /etc/os-release and splits their space-separated values; for
     * example ID_LIKE="rhel fedora" gives the dnf command. Without the file the generic hint is
     * returned.
     */
    private fun install(): String {
        val os = runCatching { File("/etc/os-release").readLines() }.getOrDefault(emptyList())
            .filter { it.startsWith("ID=") || it.startsWith("ID_LIKE=") }
            .flatMap { it.substringAfter('=').trim('"').split(' ') }
        // The first match wins, so a system listing both debian and fedora ids gets dnf.
        return when {
            os.any { it == "fedora" || it == "rhel" } -> "sudo dnf install mpv-libs"
            os.any { it.startsWith("opensuse") || it == "suse" } -> "sudo zypper install libmpv2"
            os.any { it == "arch" } -> "sudo pacman -S mpv"
            os.any { it == "debian" || it == "ubuntu" } -> "sudo apt install libmpv2"
            else -> "install libmpv (often called libmpv2 or mpv-libs)"
        }
    }

    /**
     * Building the playing deck is required: on failure mpv stays null and trouble explains why,
     * and on platforms other than mac and Windows missing also gets an install hint.
     */
    fun start() {
        if (sound.value.exclusive) PipeWireRates.follow(true)
        mpv = try {
            deck(main = true)
        } catch (e: Throwable) {
            if (!Home.mac && !Home.windows) missing.value = install()
            trouble.value = if (!Home.mac && !Home.windows) {
                "can't play yet: ink music plays through mpv's library, and this computer hasn't it"
            } else {
                "can't play: " + e.message?.lowercase()
            }
            null
        }
        if (mpv == null) return
        // The spare deck is optional; if it fails, playback works and mixable stays false.
        spareDeck = runCatching { deck(main = false) }.getOrNull()
        trouble.value = null; missing.value = null
        NowPlaying.start()
        decks.forEach { m ->
            m.observe("pause", Mpv.FLAG); m.observe("playlist-pos", Mpv.INT64); m.observe("duration", Mpv.DOUBLE)
            m.observe("time-pos", Mpv.DOUBLE); m.observe("media-title", Mpv.STRING)
            m.hook("on_load")
            // Daemon threads do not keep the JVM alive after the window closes.
            listened += m
            listeners += Thread({ listen(m) }, "mpv").apply { isDaemon = true; start() }
        }
        Crossfade.start()
        // The saved queue is restored off the caller's thread, and restored is set only when that
        // finishes.
        scope.launch { playerStartRestore() }
    }

    /**
     * Builds one mpv deck from an option map where later maps override earlier keys. The spare
     * gets pause, zero volume, no media keys and no loops, and the ink.ao system property can
     * force the audio output driver.
     */
    private fun deck(main: Boolean): Mpv {
        var o = mapOf(
            "vid" to "no", "audio-display" to "no", "terminal" to "no",
            "idle" to "yes", "gapless-audio" to "yes",
            "replaygain" to if (sound.value.tagged) "album" else "no",
            "replaygain-clip" to "no", "replaygain-fallback" to UNTAGGED.toString(),
            "media-controls" to if (NowPlaying.ours) "no" else "yes",
            "input-media-keys" to if (NowPlaying.ours) "no" else "yes",
            "audio-client-name" to "ink music", "title" to "ink music", "ytdl" to "no",
            "cache" to "yes",
            "volume" to volume.value.toString(), "volume-max" to "100",
        )
        // deviceNow is asked before the watch starts, so the first deck opens on a device that
        // exists.
        val chosen = deviceNow()
        watchDevice()
        o = o + mapOf(
            "audio-device" to chosen, "audio-exclusive" to if (alone(sound.value)) "yes" else "no",
            "loop-playlist" to if (repeat.value == 1) "inf" else "no", "loop-file" to if (repeat.value == 2) "inf" else "no",
            "af" to chain(),
        )
        System.getProperty("ink.ao")?.let { o = o + ("ao" to it) }
        if (!main) o = o + mapOf("pause" to "yes", "volume" to "0", "media-controls" to "no",
            "input-media-keys" to "no", "loop-playlist" to "no", "loop-file" to "no")
        return Mpv(o)
    }

    internal val kept = File(Home.dir, "queue.json")

    /**
     * queue.json holds an ids array and a parallel songs array; each id is looked up in Library
     * first and otherwise rebuilt from the record at the same index. The queue is loaded paused,
     * and only while the queue is still empty, so music started meanwhile is not replaced. The
     * finally block sets restored even on an early return or a failure.
     */
    internal fun restore() {
        try {
            val o = runCatching { org.json.JSONObject(kept.readText()) }.getOrNull() ?: return
            val ids = o.optJSONArray("ids") ?: return
            val whole = o.optJSONArray("songs")
            val songs = (0 until ids.length()).mapNotNull { i ->
                Library.song(ids.optString(i))
                    ?: whole?.optJSONObject(i)?.let {
                        songOf(it).also { s ->
                            if (s != null && s.tube) YouTube.remember(s)
                            if (s != null && s.station) Stations.remember(s)
                        }
                    }
            }
            if (songs.isNotEmpty() && _queue.value.isEmpty()) {
                // A saved id that is no longer present starts the queue at its first song.
                val at = songs.indexOfFirst { it.id == o.optString("id") }
                pendingSeek = if (at >= 0) o.optLong("position") else 0
                load(songs, at.coerceAtLeast(0), go = false)
            }
        } finally { restored = true }
    }

    private val keeping = Dispatchers.IO.limitedParallelism(1)

    /**
     * The songs array stays the same length as ids, with an empty object for songs Library knows,
     * so restore can match records by position; the writes run on the IO scope one at a time, in
     * the order they were made.
     */
    @Synchronized internal fun keep() {
        if (!restored) return
        val q = _queue.value
        val s = q.getOrNull(index)
        val text = org.json.JSONObject().apply {
            put("ids", JSONArray(q.map { it.id }))
            put("songs", JSONArray(q.map { if (it.tube || it.station || it.episode || Library.song(it.id) == null) json(it) else org.json.JSONObject() }))
            put("id", s?.id ?: "")
            put("position", position.value)
        }.toString()
        scope.launch(keeping) { keep(text) }
    }

    private fun listen(m: Mpv) {
        while (true) {
            val e = m.next()
            // the deck standing by reports its loads, errors and shutdown; its hooks are served like the playing deck's
            if (m !== mpv) {
                when (e) {
                    is Mpv.Hook -> {}
                    is Mpv.Loaded -> { Crossfade.loaded(m); continue }
                    is Mpv.Ended -> {
                        if (e.reason == Mpv.ERROR) {
                            // the song readied on the spare deck failed
                            val id = Crossfade.readied()
                            Log.d("readied song couldn't play: " + (id ?: "?") + ": " + m.errorText(e.error))
                            if (id != null && id.startsWith("y")) YouTube.playedBadly(id)
                        }
                        continue
                    }
                    is Mpv.Shutdown -> return
                    else -> continue
                }
            }
            when (e) {
                is Mpv.Changed -> when (e.name) {
                    "time-pos" -> if (!casting) {
                        // time-pos arrives in seconds and is kept in milliseconds.
                        val ms = ((e.value as? Double ?: 0.0) * 1000).toLong()
                        // Small forward steps are not published, which limits emissions: from
                        // 10000 a report of 10150 is dropped and 10250 is published, while any
                        // backward step is published.
                        if (abs(ms - position.value) >= 200 || ms < position.value) position.value = ms
                        heard(ms)
                        // only small forward steps while playing count, so seeks and pauses add no time
                        if (!paused && ms - lastMs in 1..2000) playedMs += ms - lastMs
                        if (e.value != null) lastMs = ms
                        // The queue and position are saved at most every 10 seconds while playing.
                        if (!paused && System.currentTimeMillis() - keptAt > 10_000) { keptAt = System.currentTimeMillis(); keep() }
                        _queue.value.getOrNull(index)?.let { Preview.tick(it, ms, duration, paused) }
                        // an episode's place is saved every 15 seconds while playing
                        if (!paused && e.value != null && System.currentTimeMillis() - placeAt > 15_000) { placeAt = System.currentTimeMillis()
                            _queue.value.getOrNull(index)?.let { if (it.episode) Pods.keep(it, ms, duration) } }
                    }
                    "duration" -> { duration = ((e.value as? Double ?: 0.0) * 1000).toLong(); tell() }
                    "media-title" -> {
                        // stations show what's on air; titles that are only the stream's name, a url or a file are left out
                        val s = _queue.value.getOrNull(index)
                        // Stations that OnAir.isNts recognises are handed to OnAir.nts and onAir
                        // keeps its current value here.
                        onAir.value = if (s == null || !s.station) null
                            else if (OnAir.isNts(s.id)) { OnAir.nts(s.id); onAir.value }
                            else (e.value as? String)?.takeIf { it != s.title && "://" !in it && !STREAM_FILE.containsMatchIn(it) }?.let { OnAir.parse(it, s.title) }
                    }
                    "pause" -> { paused = e.value as? Boolean ?: true; if (paused) _queue.value.getOrNull(index)?.let { Pods.keep(it, position.value, duration) }; tell() }
                    "playlist-pos" -> {
                        // while the decks are swapped or rebuilt, the index is left alone
                        val moved = synchronized(swap) {
                            (m === mpv && !rebuilding).also {
                                // index comes from the deck's current playlist-pos and falls back
                                // to the event's value, then -1.
                                if (it) {
                                    val was = index
                                    index = m.get("playlist-pos")?.toIntOrNull() ?: (e.value as? Long)?.toInt() ?: -1
                                    // Duration is refreshed only when the song changed, not on
                                    // every repeated report.
                                    if (index != was) duration = ((m.get("duration")?.toDoubleOrNull() ?: 0.0) * 1000).toLong()
                                }
                            }
                        }
                        if (moved) {
                            // heard is kept only if it belongs to the song now at index.
                            heard.value = heard.value?.takeIf { it.id == _queue.value.getOrNull(index)?.id }
                            tell()
                        }
                    }
                }
                is Mpv.Hook -> {
                    // Hooks are served on a new thread so the listener keeps reading events while
                    // the load waits. An extension stream wins over YouTube's own lookup, and with
                    // neither found the url is left as it was.
                    val url = m.get("stream-open-filename").orEmpty()
                    val ext = if (Extensions.anyOn()) Extensions.songOf(url, _queue.value) else null
                    if (url.startsWith("ytm://") || ext != null) Thread {
                        val small = Quality.chosen.value == 2
                        // YouTube's own stream is looked up alongside, in case the extension has none
                        val own = if (url.startsWith("ytm://") && ext != null && !Extensions.answered(ext))
                            CompletableFuture.supplyAsync { YouTube.stream("y" + url.removePrefix("ytm://"), small = small) } else null
                        val theirs = ext?.let { runCatching { Extensions.stream(it) }.getOrNull() }
                        when {
                            theirs != null -> m.set("stream-open-filename", theirs)
                            url.startsWith("ytm://") -> (if (own != null) runCatching { own.get() }.getOrNull() else YouTube.stream("y" + url.removePrefix("ytm://"), small = small))
                                ?.let { m.set("stream-open-filename", it) }
                        }
                        // proceed runs whether or not a stream was found, so mpv never waits on
                        // the hook forever.
                        m.proceed(e.id)
                    }.start() else m.proceed(e.id)
                }
                is Mpv.Loaded -> {
                    // A chain marked stale by equalize is rebuilt as each new song loads on the
                    // playing deck.
                    if (staleChain) { staleChain = false; m.set("af", chain()) }
                    val s = _queue.value.getOrNull(m.get("playlist-pos")?.toIntOrNull() ?: index)
                    // episodes play at the podcast speed, everything else at normal speed
                    m.set("speed", if (s != null && s.episode) String.format(Locale.ROOT, "%.2f", Podcasts.speed) else "1")
                    // A saved podcast place is used only past 5 seconds and only when no other
                    // seek is pending.
                    if (pendingSeek == 0L && s != null && s.episode) Podcasts.place(s.id).takeIf { it > 5000 }?.let { pendingSeek = it }
                    // pendingSeek is cleared before seeking, so it applies to one load only.
                    if (pendingSeek > 0) { val t = pendingSeek; pendingSeek = 0L; seek(t) }
                    hear(m)
                }
                is Mpv.Ended -> {
                    // Output failures are handed to outputFailed, which decides between the shared
                    // fallback and stopping.
                    if (e.reason == Mpv.ERROR && m.errorText(e.error).lowercase().contains("audio output")) {
                        val at = index
                        Log.d("couldn't play: " + m.errorText(e.error))
                        scope.launch { m.listenFailed(at) }
                        continue
                    }
                    if (e.reason == Mpv.ERROR) {
                        val s = _queue.value.getOrNull(index)
                        val at = index
                        // A failure shortly after going back, on a song other than the one gone
                        // back to, counts as cut short.
                        val ours = System.currentTimeMillis() - wentBackAt < 4000 && s?.id != wentBackTo
                        Log.d("couldn't play " + (s?.let { it.id + " (" + (if (it.tube) "youtube" else if (it.server) "server" else "file") + ")" } ?: "a song") +
                            ": " + m.errorText(e.error) + (if (ours) " (cut short going back)" else ""))
                        // When YouTube.playedBadly returns true, the same index is replayed, but
                        // only if this deck still plays and that slot still holds the song.
                        if (!ours && s != null && s.tube && !casting && YouTube.playedBadly(s.id)) scope.launch { m.listenBack(at, s) }
                    }
                }
                is Mpv.Shutdown -> return
                else -> {}
            }
        }
    }

    /**
     * Set by equalize when levels change; the playing deck applies the rebuilt chain at its next
     * Loaded.
     */
    @Volatile private var staleChain = false
    /**
     * The equaliser on/off state last applied, compared by equalize to decide between a full
     * rebuild and live level changes.
     */
    private var eqOn = Eq.state.value.on

    /**
     * Asks extensions about the next song ahead of time, then computes Heard in the background and
     * drops it if the song changed meanwhile.
     */
    private fun hear(m: Mpv) {
        val s = _queue.value.getOrNull(index) ?: return
        Extensions.askAhead(_queue.value.getOrNull(index + 1))
        scope.launch { hear(s, m) }
    }

    /**
     * Sample formats, rate, channel count, output driver and device name as reported by mpv.
     */
    data class Out(
        val decoder: String, val decoded: String, val format: String,
        val rate: Int, val channels: Int, val ao: String, val device: String,
    )

    // what mpv is actually decoding and sending out, and through which device
    fun out(): Out? {
        val m = mpv ?: return null
        val chosen = m.get("audio-device").orEmpty()   // as mpv reports it
        return Out(
            m.get("current-tracks/audio/decoder-desc").orEmpty(),
            m.get("audio-params/format").orEmpty(),
            m.get("audio-out-params/format").orEmpty(),
            m.get("audio-out-params/samplerate")?.toIntOrNull() ?: 0,
            m.get("audio-out-params/channel-count")?.toIntOrNull() ?: 0,
            m.get("current-ao").orEmpty(),
            if (chosen == "auto" || chosen.isEmpty()) "" else outputs().find { it.first == chosen }?.second?.ifEmpty { chosen } ?: chosen,
        )
    }

    /**
     * Values are clamped to 0..100. While casting, only the cast device changes, and only when
     * keep is set; locally, raising the volume above 0 unmutes and keep writes it to disk.
     */
    fun volume(v: Int, keep: Boolean = true) {
        val to = v.coerceIn(0, 100)
        if (casting) { if (keep) Casting.setVolume(to / 100f); return }
        volume.value = to
        if (muted.value && to > 0) mute(false)
        glide(to)
        if (keep) scope.launch { playerVolumeKeep(to) }
    }

    /**
     * A newer volume cancels a pending one, and only the playing deck is set.
     */
    private fun glide(to: Int) {
        gliding?.cancel()
        gliding = scope.launch { app.ink.music.glide(to) }
    }

    /**
     * Both decks are muted together, so a crossfade cannot bring sound back.
     */
    fun mute(on: Boolean = !muted.value) {
        muted.value = on
        decks.forEach { it.set("mute", if (on) "yes" else "no") }
    }

    /**
     * Cycles 0 to 1 to 2 and back to 0, applied to the playing deck; at 0 the file is deleted,
     * which reads back as 0.
     */
    fun repeat() {
        val r = (repeat.value + 1) % 3
        repeat.value = r
        mpv?.set("loop-playlist", if (r == 1) "inf" else "no")
        mpv?.set("loop-file", if (r == 2) "inf" else "no")
        runCatching { File(Home.dir, "repeat").let { if (r == 0) it.delete() else it.writeText(r.toString()) } }
    }

    /**
     * Only songs after the current one move. Turning it on saves the queue and shuffles the rest.
     * Turning it off returns to the saved order: with saved [a,b,c,d,e], queue [a,d,b,e,c] and b
     * playing, played is {a,d,b}, so the rest becomes [c,e], then songs added since shuffling.
     */
    fun shuffle() {
        val on = !shuffle.value
        shuffle.value = on
        runCatching { File(Home.dir, "shuffle").let { if (on) it.writeText("") else it.delete() } }
        if (casting) return
        val q = _queue.value
        if (q.isEmpty() || index < 0) return
        val rest = if (!on) {
            val own = unshuffled ?: return
            unshuffled = null
            // walk back to the order it came in, keeping what played and whatever arrived since
            val at = own.indexOfFirst { it.id == q[index].id }
            val played = q.take(index + 1).map { it.id }.toSet()
            (own.drop(at + 1).filter { it.id !in played }) + q.drop(index + 1).filter { s -> own.none { it.id == s.id } }
        } else { unshuffled = q; q.drop(index + 1).shuffled() }
        reorder(rest)
    }

    internal fun upNext(rest: List<Song>) { if (!casting) reorder(rest) }

    /**
     * Removes from the end back to index+1 so removals do not shift the slots still to be removed,
     * then appends rest. radioFrom is reset so the new tail may seed radio again.
     */
    private fun reorder(rest: List<Song>) {
        val m = mpv ?: return
        val q = _queue.value
        for (i in q.size - 1 downTo index + 1) m.command("playlist-remove", i.toString())
        rest.forEach { m.command("loadfile", where(it), "append") }
        _queue.value = q.take(index + 1) + rest
        radioFrom = null
        keep()
    }

    /**
     * The song being timed and when its timing started.
     */
    private var timing: Song? = null
    private var timingAt = 0L
    /**
     * playedMs sums forward playing time; lastMs is the last time-pos seen.
     */
    @Volatile private var playedMs = 0L
    @Volatile private var lastMs = 0L
    @Volatile private var timingLength = 0L
    private val timingLock = Any()

    /**
     * Radio is on unless the radio-off file exists.
     */
    val radio = MutableStateFlow(runCatching { !File(Home.dir, "radio-off").exists() }.getOrDefault(true))
    /**
     * Ids that topUp added, used to leave them out of seeds and to report quick skips;
     * synchronized because coroutines and listener threads both use it.
     */
    internal val fromRadio: MutableSet<String> = Collections.synchronizedSet(HashSet<String>())
    /**
     * The id of the last song a top-up was seeded from, which stops repeated top-ups from the same
     * tail.
     */
    @Volatile private var radioFrom: String? = null
    val radioMode = MutableStateFlow(runCatching { Radio.Mode.valueOf(File(Home.dir, "radio-mode").readText().trim()) }.getOrDefault(Radio.Mode.BOTH))

    /**
     * Nothing is recorded in private mode. A YouTube play is reported once it passes 30 seconds.
     * Songs other than stations and episodes count as listened at half their length or 4 minutes,
     * whichever comes first, so a 3-minute song counts at 90000 ms and a 10-minute one at 240000.
     */
    private fun heard(ms: Long) {
        if (Private.on.value) return
        val n = _now.value ?: return
        val s = n.song
        if (s.tube && ms >= 30_000 && toldTube != s.id) { toldTube = s.id; TubeAccount.played(s) }
        if (counted == s.id || n.duration <= 0 || s.station || s.episode) return
        if (ms >= n.duration / 2 || ms >= 240_000) {
            counted = s.id
            if (s.server) Server.scrobble(s.id, true)
            // The listen's time is taken as the current time minus the position.
            val at = System.currentTimeMillis() - ms
            scope.launch { heard(s, n, at) }
        }
    }

    /**
     * YouTube ids are sent without their y prefix.
     */
    internal fun said(s: Song, length: Long): ListenBrainz.Said = ListenBrainz.Said(
        s.title, s.artist, s.album, length, s.track,
        if (s.tube) s.id.removePrefix("y") else null,
    )

    // closes out the song that was being timed: podcast place, history, radio and frequency feedback
    private fun timeSong(s: Song?) { synchronized(timingLock) { timeSongNow(s) } }
    /**
     * Acts only when the song changes; the song that was timed gets its podcast place, a history
     * entry, radio skip feedback and YourFrequency feedback, then timing restarts. Callers go
     * through timeSong, which holds timingLock.
     */
    private fun timeSongNow(s: Song?) {
        if (s?.id == timing?.id) return
        timing?.let { if (it.episode) Pods.keep(it, lastMs, timingLength) }
        timing?.let { if (!it.station && !it.episode && !Private.on.value) History.add(History.Heard(timingAt, it.id, it.title, it.artist, it.album, it.albumId, playedMs)) }
        // A radio-added song heard for more than 0 and under 30 seconds counts as a skip of its
        // artist.
        timing?.let { if (it.id in fromRadio && !it.station && playedMs in 1..<30_000L) Radio.skipped(it.artist) }
        timing?.let {
            // The same quick skip while YourFrequency plays also tops up again.
            val steer = YourFrequency.playing() && !it.station && playedMs in 1..<30_000L
            YourFrequency.heard(it, playedMs)
            if (steer) scope.launch { playerFrequencyAgain() }
        }
        timing = s; timingAt = System.currentTimeMillis(); playedMs = 0; lastMs = 0
        timingLength = s?.duration ?: 0
    }

    // a new mode lets the next top-up seed afresh
    fun radioMode(m: Radio.Mode) { radioMode.value = m; runCatching { File(Home.dir, "radio-mode").writeText(m.name) }; radioFrom = null }

    /**
     * Toggling radio also saves the choice as the radio-off file and lets topUp seed afresh.
     */
    fun radio(on: Boolean) {
        radio.value = on
        runCatching { File(Home.dir, "radio-off").let { if (on) it.delete() else it.writeText("") } }
        radioFrom = null
        topUp()
    }

    // drops what's queued beyond the next song and tops up again
    fun frequencyAgain() {
        // keep is index+2, so the current and next songs stay; the dropped songs are passed to
        // YourFrequency before they go.
        if (!YourFrequency.playing() || casting) return
        val keep = index + 2
        YourFrequency.passed(_queue.value.drop(keep))
        // Removing one at a time through remove keeps the playing deck's playlist in step.
        while (_queue.value.size > keep) remove(_queue.value.size - 1)
        radioFrom = null; topUp()
    }

    // drops everything after the current song and tunes anew
    fun frequencyRetune() {
        // Everything after the current song goes, and YourFrequency.starting stays true until a
        // result arrives.
        if (!YourFrequency.playing() || casting) return
        YourFrequency.passed(_queue.value.drop(index + 1))
        while (_queue.value.size > index + 1) remove(_queue.value.size - 1)
        retuning = true; YourFrequency.starting.value = true
        // The new tuning count makes any top-up still in flight discard its result.
        tuning++
        radioFrom = null; topUp()
        // topUp clears retuning when it gets far enough to read it; if it returned earlier,
        // starting is cleared here.
        if (retuning) { retuning = false; YourFrequency.starting.value = false }
    }

    @Volatile private var retuning = false

    @Volatile internal var tuning = 0
    /**
     * Seeds the radio or YourFrequency from the queue's last song plus up to two earlier distinct
     * songs not added by radio.
     */
    private fun topUp() {
        fun seed(s: Song) = Radio.Seed(s.id, s.title, s.artist)
        val q = _queue.value
        val idx = if (casting) _now.value?.index ?: -1 else index
        val frequency = YourFrequency.playing()
        // A top-up happens only in the last two slots: with 10 songs, index 7 returns and index 8
        // goes on.
        if ((!radio.value && !frequency) || q.isEmpty() || idx < 0 || idx < q.size - 2) return
        val last = q.last()
        if (last.station || last.episode) return
        if (radioFrom == last.id) return
        radioFrom = last.id
        val mix = q.dropLast(1).asReversed().filter { it.id !in fromRadio && it.id != last.id }.distinctBy { it.id }.take(2)
        val seeds = listOf(seed(last)) + mix.map(::seed)
        // Both ids and title/artist keys are passed, so neither the same id nor the same song
        // under another id is queued twice.
        val queued = q.flatMap { listOf(it.id, Radio.key(it.title, it.artist)) }.toHashSet()
        // sitting captures whether this top-up belongs to a retune, and clears the flag.
        val sitting = retuning; retuning = false
        val tunedNow = tuning
        scope.launch { playerTopUpAdd(frequency, seeds, queued, q, sitting, last, tunedNow, idx) }
    }

    /**
     * toldNow holds id/index, so the same song at another position is announced again; counted
     * holds the id already scrobbled as listened; toldTube holds the YouTube id already reported.
     */
    private var toldNow: String? = null
    private var counted: String? = null
    private var toldTube: String? = null

    /**
     * Called after each state change. It closes out timing, tops up, publishes Now with mpv's
     * duration or the song's own when mpv reports none, announces now playing once per song and
     * position, and saves the queue. It does nothing while casting.
     */
    private fun tell() {
        if (casting) return
        val q = _queue.value
        val s = q.getOrNull(index)
        timeSong(s)
        topUp()
        _now.value = s?.let { Now(it, index, playing = !paused, duration = duration.takeIf { d -> d > 0 } ?: it.duration) }
        if (s != null && s.id == timing?.id && duration > 0) timingLength = duration
        // Announcing only while playing and outside private mode; resetting counted lets heard
        // count this play.
        if (s != null && !s.station && !s.episode && toldNow != s.id + "/" + index && !paused && !Private.on.value) {
            toldNow = s.id + "/" + index; counted = null
            if (s.server) Server.scrobble(s.id, false)
            val said = said(s, duration.takeIf { it > 0 } ?: s.duration)
            scope.launch { playerTellPlayingNow(said) }
        }
        if (s != null) keep()
    }

    /**
     * Turns radio on if needed and plays the song alone, which topUp then extends.
     */
    fun startRadio(s: Song) {
        if (!radio.value) radio(true)
        play(listOf(s))
    }

    /**
     * Appends only songs not already queued, and only while s is still the current song.
     */
    fun follow(s: Song, songs: List<Song>) {
        if (casting) { Casting.extend(songs); return }
        val m = mpv ?: return
        if (_queue.value.getOrNull(index)?.id != s.id) return
        val there = _queue.value.map { it.id }.toSet()
        val more = songs.filter { it.id !in there }
        _queue.value += more
        more.forEach { m.command("loadfile", where(it), "append") }
        keep()
    }

    /**
     * Any crossfade is given back first and an active cast takes the songs. With shuffle on and
     * more than two songs, the chosen start plays first, the rest are shuffled and the given order
     * is kept in unshuffled.
     */
    fun play(songs: List<Song>, start: Int = 0) {
        Crossfade.giveBack()
        Casting.on.value?.let { Casting.play(it, songs, start, 0); return }
        pendingSeek = 0
        unshuffled = null
        if (shuffle.value && songs.size > 2) {
            // The start index is clamped into the list.
            val first = songs[start.coerceIn(songs.indices)]
            unshuffled = songs
            load(listOf(first) + (songs - first).shuffled(), 0, go = true)
        } else load(songs, start, go = true)
    }

    /**
     * Starts a cast session: the local queue is parked only when not already casting, so a second
     * hand-off keeps the original. The local deck is paused, the handed queue is shown, and a
     * ticker extrapolates position every 500 ms.
     */
    fun pauseHere(handed: List<Song>) {
        if (!casting) waiting = _queue.value
        casting = true
        Crossfade.settle()
        mpv?.set("pause", "yes")
        _queue.value = handed
        ticking?.cancel()
        ticking = scope.launch { pauseHere() }
    }

    /**
     * Ignored unless casting.
     */
    fun showCast(n: app.ink.music.Now) {
        if (!casting) return
        castPos = n.position; castAt = n.at; castMoving = n.moving
        position.value = n.position
        _now.value = Now(n.song, n.index, n.playing, n.duration)
        topUp()
    }

    fun showCastQueue(songs: List<Song>) { if (casting) _queue.value = songs }

    /**
     * Restores the parked queue, reads index back from the playing deck and republishes through
     * tell.
     */
    fun castEnded() {
        casting = false
        ticking?.cancel()
        val m = mpv ?: return
        _queue.value = waiting
        index = m.get("playlist-pos")?.toIntOrNull() ?: -1
        tell()
    }

    /**
     * The seek applies at the first Loaded of the new queue.
     */
    fun takeBack(songs: List<Song>, start: Int, at: Long, go: Boolean) { pendingSeek = at; load(songs, start, go) }

    /**
     * Replaces both the queue and the playing deck's playlist. Stopping and clearing first drops
     * old entries, and pause is set before appending so the first song loads in the requested
     * state. An empty list changes nothing.
     */
    private fun load(songs: List<Song>, start: Int, go: Boolean) {
        val m = mpv ?: return
        if (songs.isEmpty()) return
        Crossfade.settle()
        stoppedAt = -1
        _queue.value = songs
        m.command("stop"); m.command("playlist-clear")
        m.set("pause", if (go) "no" else "yes")
        songs.forEach { m.command("loadfile", where(it), "append") }
        // The new queue's length is not the file before's; its own report brings it.
        position.value = 0; duration = 0
        m.set("playlist-pos", start.coerceIn(songs.indices).toString())
    }

    /**
     * Puts the song right after the current one; mpv before 0.38 (Debian's libmpv2) has no
     * insert-next, so it goes in as insert puts it.
     */
    fun playNext(s: Song) {
        if (casting) { Casting.playNext(s); return }
        mpv ?: return
        if (_queue.value.isEmpty() || index < 0) { play(listOf(s), 0); return }
        insert(s, index + 1)
    }

    /**
     * The position is clamped between just after the current song and the end, so with index 3 a
     * request for 1 becomes 4; mpv appends, then moves the song from the last slot to i.
     */
    fun insert(s: Song, at: Int) {
        if (casting) { Casting.extend(listOf(s)); return }
        val m = mpv ?: return
        if (_queue.value.isEmpty() || index < 0) { play(listOf(s), 0); return }
        val i = at.coerceIn(index + 1, _queue.value.size)
        _queue.value = _queue.value.toMutableList().apply { add(i, s) }
        m.command("loadfile", where(s), "append")
        if (i < _queue.value.size - 1) m.command("playlist-move", (_queue.value.size - 1).toString(), i.toString())
        keep()
    }

    fun add(s: Song) {
        if (casting) { Casting.extend(listOf(s)); return }
        val m = mpv ?: return
        if (_queue.value.isEmpty() || index < 0) { play(listOf(s), 0); return }
        _queue.value = _queue.value + s
        m.command("loadfile", where(s), "append")
        keep()
    }

    /**
     * Jumping clears a held stop and always unpauses.
     */
    fun jump(i: Int) {
        if (casting) { Casting.jump(i); return }
        val m = mpv ?: return
        if (i !in _queue.value.indices) return
        stoppedAt = -1
        Crossfade.settle()
        m.set("playlist-pos", i.toString())
        m.set("pause", "no")
    }

    /**
     * For example, moving from 1 to 3 in [a,b,c,d,e] gives [a,c,d,b,e], and mpv receives 1 to 4,
     * before e, with the same result.
     */
    fun move(from: Int, to: Int) {
        if (casting) return
        val m = mpv ?: return
        val q = _queue.value
        if (from !in q.indices || to !in q.indices || from == to) return
        _queue.value = q.toMutableList().apply { add(to, removeAt(from)) }
        // mpv moves to before whatever stands at the target: one slot further on a rise
        m.command("playlist-move", from.toString(), (if (from < to) to + 1 else to).toString())
        keep()
    }

    /**
     * Both the queue and mpv drop the same slot.
     */
    fun remove(i: Int) {
        if (casting) return
        val m = mpv ?: return
        if (i !in _queue.value.indices) return
        // the current song's crossfade settles before it goes
        if (i == index) Crossfade.settle()
        _queue.value = _queue.value.toMutableList().apply { removeAt(i) }
        m.command("playlist-remove", i.toString())
        keep()
    }

    internal fun where(s: Song): String = when {
        Offline.file(s.id) != null -> Offline.file(s.id)!!.path
        s.server -> Server.playing(s).orEmpty()
        else -> if (s.tube) "ytm://" + s.id.removePrefix("y") else s.path
    }

    /**
     * easeTo records the direction of the latest toggle, 0 pausing and 1 playing, so a second
     * toggle while the first is still running reverses that one instead of reading mpv's pause
     * state.
     */
    private var easing: Job? = null
    @Volatile private var easeTo = 0

    fun toggle() {
        Crossfade.settle()
        if (casting) { Casting.toggle(); return }
        val m = mpv ?: return
        stoppedAt.takeIf { it >= 0 }?.let { jump(it); return }   // nothing is playing, so play means go from here
        val to = volume.value.toDouble()
        // Pause and volume are set off the calling thread, and any pending volume glide is
        // cancelled.
        val pausing = if (easing?.isActive == true) easeTo > 0 else !isPaused()
        easing?.cancel()
        gliding?.cancel()
        easeTo = if (pausing) 0 else 1
        easing = scope.launch { playerToggleFade(m, to, pausing) }
    }

    /**
     * Settles any crossfade, then skips on the cast device or the playing deck.
     */
    fun next() { Crossfade.settle(); if (casting) Casting.next() else mpv?.command("playlist-next") }
    fun previous() {
        if (casting) { Casting.previous(); return }
        Crossfade.settle()
        val m = mpv ?: return
        // Past 3 seconds, or at the first song, going back restarts the current song instead.
        if (position.value > 3000 || index <= 0) seek(0) else m.command("playlist-prev")
    }
    /**
     * seek also tells Preview; seekTo skips that.
     */
    fun seek(ms: Long) { Preview.moved(); seekTo(ms) }
    internal fun seekTo(ms: Long) {
        Crossfade.settle(); position.value = ms
        // While casting the seek goes to the cast device and resets the extrapolation base.
        if (casting) { castPos = ms; castAt = SystemClock.elapsedRealtime(); Casting.seek(ms); return }
        // mpv takes seconds, so 83250 ms is sent as 83.250.
        mpv?.command("seek", String.format(Locale.ROOT, "%.3f", ms / 1000.0), "absolute")
        NowPlaying.moved()
    }

    /**
     * The speed is always stored; it applies now only to an episode, and other loads read it at
     * Loaded.
     */
    fun speed(v: Float) {
        Podcasts.speed = v
        if (_queue.value.getOrNull(index)?.episode == true) mpv?.set("speed", String.format(Locale.ROOT, "%.2f", v))
    }

    /**
     * Ends YourFrequency, empties the queue and saves the empty state.
     */
    fun stop() {
        YourFrequency.stopped()
        Crossfade.settle()
        stoppedAt = -1
        mpv?.command("stop"); _queue.value = emptyList(); heard.value = null; keep()
    }

    private fun chain(): String {
        if (sound.value.exclusive) return ""   // no filters in exclusive mode
        val parts = mutableListOf<String>()
        if (Crossfade.mode.value == "automix") { parts += "highpass@bass=f=10"; parts += "lowpass@top=f=20000" }
        val eq = Eq.state.value
        if (eq.on) parts += Eq.filters(eq.levels)
        val s = sound.value
        if (s.measured) parts += "loudnorm=I=${s.target}:TP=-1.5:LRA=11"
        return if (parts.isEmpty()) "" else "@ink:lavfi=[${parts.joinToString(",")}]"
    }

    internal fun chainOn(m: Mpv) = m.set("af", chain())

    /**
     * One chain string is built and set on both decks.
     */
    internal fun rechain() { chain().let { c -> decks.forEach { it.set("af", c) } } }

    // level changes go to the running filters; only switching on or off rebuilds the chain
    fun equalize(s: Eq.State) {
        // Turning the equaliser on or off rebuilds the chain; level changes only retune the
        // running filters.
        if (s.on != eqOn) { eqOn = s.on; rechain(); return }
        if (!s.on) return
        decks.forEach { m ->
            // mpv before 0.36 (Debian's libmpv2) takes no filter target: the chain is set anew instead
            if (m.command("af-command", "ink", "volume", String.format(Locale.ROOT, "%.2fdB", Eq.preamp(s.levels)), "volume@eqpre") < 0) { chainOn(m); return@forEach }
            // Each band level is divided by 100, so 250 is sent as 2.50.
            s.levels.forEachIndexed { i, mb -> m.command("af-command", "ink", "g", String.format(Locale.ROOT, "%.2f", mb / 100.0), "equalizer@eq$i") }
        }
        // the playing deck takes the new chain on its next load, an idle spare deck right away
        staleChain = true
        // The spare takes the chain right away only when idle and no fade is running.
        spareDeck?.let { if (!Crossfade.fading && it.get("idle-active") == "yes") chainOn(it) }
    }

    // saves the queue and where it was, then shuts the decks down
    fun close() {
        // Closes out the current song's timing, so its history and feedback are recorded.
        timeSong(null)
        // Unlike keep, this write is synchronous so it finishes before exit; it is skipped when no
        // song is current.
        _queue.value.getOrNull(index)?.let { s ->
            runCatching {
                Home.write(kept, org.json.JSONObject().apply {
                    put("ids", JSONArray(_queue.value.map { it.id }))
                    put("songs", JSONArray(_queue.value.map { if (it.tube || it.station || it.episode || Library.song(it.id) == null) json(it) else org.json.JSONObject() }))
                    put("id", s.id); put("position", position.value)
                }.toString())
            }
        }
        Crossfade.settle()
        // Each deck is told to quit and its listener is given 2 seconds; the handle is closed only
        // once the listener thread has ended.
        listened.zip(listeners).forEach { (m, l) ->
            runCatching { m.command("quit") }
            l.join(2000)
            if (!l.isAlive) m.close()
        }
        mpv = null; spareDeck = null
        listened.clear(); listeners.clear()
    }
    /**
     * Does nothing once a playing deck exists.
     */
    fun retry() { if (mpv == null) start() }
}
