/*
 * Turns one song into the next on Player's two decks. A watcher started by Player.start looks at
 * the playing song every 100 ms: it plans the hand-over for the chosen mode (where the blend starts
 * in the old song, how long it runs, where the new song comes in and at what speed), loads the next
 * song on the spare deck ahead of time, paused and silent, and at the point starts it, hands it the
 * playing role through Player.become and eases the two volumes across. settle ends whatever is
 * under way at once, so Player's own commands always meet one steady deck. The settings are kept
 * in transitions.json under Home.dir.
 */
package app.ink.music

import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cbrt
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import org.json.JSONObject

/** The transition modes, each with the words the setting shows under it. */
val TRANSITIONS = listOf(
    "off" to "each song to its own end, the next straight after, with no gap",
    "crossfade" to "the end of one fades out as the next fades in",
    "automix" to "blended like a dj: on the beat, tempos matched, the bass handed over",
)

object Crossfade {
    /** Blend lengths offered, in seconds; 0 lets the blend fit the songs. */
    val LENGTHS = listOf(0, 4, 8, 12)

    private val file get() = File(Home.dir, "transitions.json")
    private val saved = runCatching { JSONObject(file.readText()) }.getOrNull()

    /** The chosen mode, one of TRANSITIONS; lend may stand automix in for a while. */
    val mode = MutableStateFlow(saved?.optString("mode")?.takeIf { m -> TRANSITIONS.any { it.first == m } } ?: "off")
    /** Whether songs of one record that follow in order are blended too, or left as made. */
    val records = MutableStateFlow(saved?.optBoolean("records") ?: false)
    /** Blend length in seconds, 0 meaning as they fit. */
    val length = MutableStateFlow(saved?.optInt("length")?.takeIf { it in LENGTHS } ?: 0)
    /** Automix v1 (long blends, endings faded) or v2 (sharp endings kept, blend ends where the new song lifts, voices apart). */
    val v1 = MutableStateFlow(saved?.optBoolean("v1", true) ?: true)

    /** The playing song's id and where in it the blend will start, in ms. */
    val point = MutableStateFlow<Pair<String, Long>?>(null)
    /** The blend under way. */
    val mixing = MutableStateFlow<Mixing?>(null)

    /**
     * A blend as it runs: start is the wall-clock ms it began, length its ms, beatFirst the ms
     * into it of the first beat and beatPeriod the beat's ms (0 when the beats aren't matched).
     */
    data class Mixing(val start: Long, val length: Long, val beatFirst: Double, val beatPeriod: Double, val from: Song) {
        /** How far the blend has come at wall-clock ms now, 0 to 1. */
        fun through(now: Long): Float = if (length <= 0) 1f else ((now - start).toFloat() / length).coerceIn(0f, 1f)
    }

    /**
     * What a song's first and last stretch say: beat grids and keys, where its sound starts,
     * where its tail starts fading and falls quiet (ms in the song), and whether it ends sharp.
     */
    data class Ends(
        val head: Beat.Found?, val tail: Beat.Found?, val headKey: Key.Found?, val tailKey: Key.Found?,
        val duration: Long, val soundAt: Long, val fadeAt: Long, val quietAt: Long, val sharp: Boolean,
    )

    /** Set while a mix plays, so Player.play doesn't give a lent mode back. */
    @Volatile var inMix = false
    /** True while two decks are sounding together. */
    @Volatile var fading = false
        private set

    /** The user's own mode while automix is lent. */
    @Volatile private var lent: String? = null

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var watch: Job? = null
    private val lock = Any()
    /** Counts settles; a fade or a load that sees it move stops. */
    @Volatile private var gen = 0

    /** The hand-over worked out for one pair of songs. */
    private class Plan(
        val key: String, val from: Song, val to: Song, val at: Int, val point: Long, val length: Long,
        val inAt: Long, val speed: Double, val beatFirst: Double, val beatPeriod: Double,
        val bass: Boolean, val hold: Boolean,
    )

    @Volatile private var plan: Plan? = null
    @Volatile private var planning: String? = null
    /** The song loaded on the spare deck, whether it has loaded, and one that failed to. */
    @Volatile private var ready: Plan? = null
    @Volatile private var loadedOk = false
    @Volatile private var failed: String? = null

    private val ends = ConcurrentHashMap<String, Ends>()

    fun set(m: String) {
        lent = null
        change(m)
        save()
    }

    fun records(on: Boolean) { records.value = on; plan = null; save() }
    fun length(l: Int) { length.value = l; plan = null; save() }
    fun v1(on: Boolean) { v1.value = on; plan = null; save() }

    /** Stands automix in for a mix, keeping the chosen mode to give back. */
    fun lend() {
        if (lent == null) lent = mode.value
        change("automix")
    }

    /** Gives back the mode lent out, unless a mix is starting. */
    fun giveBack() {
        if (inMix) return
        val own = lent ?: return
        lent = null
        change(own)
    }

    private fun change(m: String) {
        val was = mode.value
        if (m == was) return
        mode.value = m
        plan = null
        if (m == "off") settle()
        // Automix adds its bass and treble filters to the chain.
        if ((m == "automix") != (was == "automix")) Player.rechain()
    }

    private fun save() {
        val o = JSONObject().put("mode", lent ?: mode.value).put("records", records.value)
            .put("length", length.value).put("v1", v1.value)
        scope.launch { runCatching { Home.write(file, o.toString()) } }
    }

    fun start() {
        if (watch != null) return
        watch = scope.launch {
            while (true) {
                runCatching { step() }.onFailure { Log.d("crossfade: $it") }
                delay(100)
            }
        }
    }

    /** The spare deck has loaded the song readied on it: put it at its way in. */
    fun loaded(m: Mpv) {
        val r = ready ?: return
        if (m !== Player.spare()) return
        if (r.inAt > 0) m.command("seek", String.format(Locale.ROOT, "%.3f", r.inAt / 1000.0), "absolute", "exact")
        loadedOk = true
    }

    /** The id of the song readied on the spare deck, which has just failed to load; it won't be tried again. */
    fun readied(): String? {
        val r = ready ?: return null
        failed = r.to.id
        ready = null; loadedOk = false
        return r.to.id
    }

    /** Ends a blend under way at once, and lets go of a song loaded ahead. */
    fun settle() {
        synchronized(lock) {
            gen++
            if (fading) finish() else drop()
        }
    }

    private fun drop() {
        if (ready == null) return
        ready = null; loadedOk = false
        Player.spare()?.let { it.set("pause", "yes"); it.set("volume", "0"); it.command("stop") }
    }

    private suspend fun step() {
        val a = Player.active() ?: return
        val m = mode.value
        if (fading) return
        val q = Player.queue.value
        val i = Player.index()
        val cur = q.getOrNull(i)
        val at = if (i + 1 < q.size) i + 1 else if (Player.repeat.value == 1) 0 else -1
        val next = q.getOrNull(at)
        val d = Player.length()
        val still = m == "off" || cur == null || next == null || at == i || !Player.mixable() || Player.sound.value.exclusive ||
            Player.repeat.value == 2 || cur.station || next.station || cur.episode || next.episode ||
            d < 30_000 || (!records.value && inOrder(cur, next)) || Sleep.at.value == -1L
        if (still) {
            if (ready != null) synchronized(lock) { drop() }
            // the plan goes with its point, so that both come back together
            if (point.value != null) { point.value = null; plan = null }
            return
        }
        val key = listOf(cur!!.id, i, next!!.id, at, m, length.value, v1.value, Preview.secs.value, d / 1000).joinToString("/")
        val p = plan?.takeIf { it.key == key }
        if (p == null) {
            if (planning != key && next.id != failed) {
                planning = key
                scope.launch {
                    val made = runCatching { plan(key, cur, next, at, d, m) }.onFailure { Log.d("crossfade: plan: $it") }.getOrNull()
                    if (planning == key) { plan = made; planning = null; point.value = made?.let { cur.id to it.point } }
                }
            }
            return
        }
        if (Player.isPaused()) return
        val pos = Player.position()
        // a song readied for another hand-over goes
        if (ready != null && ready!!.key != key) synchronized(lock) { drop() }
        if (ready == null && pos >= p.point - 8000 && pos < p.point && next.id != failed) ready(p)
        if (ready === p && loadedOk && pos >= p.point - 1500 && pos < p.point + p.length / 2) {
            // the last stretch is timed on the deck itself, so the beats meet
            val my = gen
            val until = System.currentTimeMillis() + 2500
            while (gen == my && !Player.isPaused() && System.currentTimeMillis() < until &&
                ((a.get("time-pos")?.toDoubleOrNull() ?: Double.MAX_VALUE) * 1000 < p.point)) delay(5)
            if (gen == my && !Player.isPaused()) fade(a, p)
        }
    }

    /** The next song follows the playing one on the same record. */
    private fun inOrder(a: Song, b: Song) =
        a.albumId.isNotEmpty() && a.albumId == b.albumId && (b.disc == a.disc && b.track == a.track + 1 || b.disc == a.disc + 1 && b.track == 1)

    private fun ready(p: Plan) {
        val s = Player.spare() ?: return
        synchronized(lock) {
            ready = p; loadedOk = false
            s.set("pause", "yes"); s.set("volume", "0"); s.set("speed", "1")
            s.set("mute", if (Player.muted.value) "yes" else "no")
            Player.chainOn(s)
            s.command("loadfile", Player.where(p.to), "replace")
        }
    }

    private fun fade(a: Mpv, p: Plan) {
        val b = Player.spare() ?: return
        val my: Int
        synchronized(lock) {
            if (ready !== p || Player.active() !== a) return
            my = gen
            fading = true; ready = null
            // the old deck stops at its end rather than going on down its own playlist
            a.set("keep-open", "always")
            b.set("volume", "0")
            b.set("speed", String.format(Locale.ROOT, "%.4f", p.speed))
            if (p.bass) filter(b, "highpass@bass", 300)
            b.set("pause", "no")
            Player.become(b, p.at)
            mixing.value = Mixing(System.currentTimeMillis(), p.length, p.beatFirst, p.beatPeriod, p.from)
            point.value = null
        }
        scope.launch {
            val began = System.currentTimeMillis()
            var swapped = false
            while (true) {
                val k = ((System.currentTimeMillis() - began).toDouble() / p.length).coerceIn(0.0, 1.0)
                synchronized(lock) {
                    if (gen != my || !fading) { b.set("speed", "1"); return@launch }
                    val (gn, go) = gains(p, k)
                    val v = Player.volume.value
                    b.set("volume", vol(v, gn)); a.set("volume", vol(v, go))
                    // automix hands the bass over half way
                    if (p.bass && !swapped && k >= 0.5) { swapped = true; filter(b, "highpass@bass", 10); filter(a, "highpass@bass", 300) }
                    if (k >= 1.0) finish()
                }
                if (k >= 1.0) break
                delay(30)
            }
            // the new song eases back to its own tempo
            if (p.speed != 1.0) for (n in 1..40) {
                delay(200)
                if (gen != my || Player.active() !== b) { b.set("speed", "1"); break }
                b.set("speed", String.format(Locale.ROOT, "%.4f", p.speed + (1.0 - p.speed) * n / 40))
            }
        }
    }

    /** The old deck goes quiet and becomes the spare; the new one plays at full volume. Runs under lock. */
    private fun finish() {
        if (!fading) return
        fading = false
        val a = Player.spare(); val b = Player.active()
        a?.let {
            it.set("pause", "yes"); it.set("volume", "0"); it.command("stop")
            it.set("keep-open", "no"); it.set("speed", "1")
            it.set("loop-playlist", "no"); it.set("loop-file", "no")
        }
        b?.set("volume", Player.volume.value.toString())
        if (mode.value == "automix") { a?.let { filter(it, "highpass@bass", 10) }; b?.let { filter(it, "highpass@bass", 10) } }
        mixing.value = null
    }

    /** Retunes the chain's bass filter; mpv before 0.36 takes no filter target, so there the chain is set anew. */
    private fun filter(m: Mpv, target: String, hz: Int) {
        if (m.command("af-command", "ink", "f", hz.toString(), target) >= 0) return
        // mpv gives the graph back as graph=%length%text
        val af = m.get("af") ?: return
        val g = Regex("graph=%(\\d+)%").find(af) ?: return
        val inner = af.substring(g.range.last + 1).take(g.groupValues[1].toInt())
        if (target in inner) m.set("af", "@ink:lavfi=[" + inner.replace(Regex(Regex.escape(target) + "=f=\\d+"), "$target=f=$hz") + "]")
    }

    /** mpv's volume is cubic, so a gain g takes the cube root. */
    private fun vol(v: Int, g: Double) = String.format(Locale.ROOT, "%.2f", v * cbrt(g.coerceIn(0.0, 1.0)))

    /** (new gain, old gain) at fraction k of the blend: equal power, or the old held whole. */
    private fun gains(p: Plan, k: Double): Pair<Double, Double> {
        val gn = sin(k * PI / 2)
        val go = if (p.hold) 1.0 else cos(k * PI / 2)
        return gn to go
    }

    /** Works out the hand-over from the two songs' ends. */
    private suspend fun plan(key: String, from: Song, to: Song, at: Int, d: Long, m: String): Plan? {
        val e = endsOf(from, d)
        val f = endsOf(to, to.duration)
        val nd = f?.duration?.takeIf { it > 0 } ?: to.duration
        // with previews on, the window's end is the song's end and the next comes in at its window
        val end = Preview.endOf(from, d) ?: e?.quietAt?.takeIf { it in d / 2..d } ?: d
        val inAt = if (Preview.secs.value > 0 && nd > 0) Preview.startOf(to.id, nd) else f?.soundAt ?: 0L
        val room = if (Preview.secs.value > 0) Preview.secs.value * 500L else minOf(end, if (nd > 0) nd else end) / 3
        val set = length.value * 1000L
        if (m != "automix") {
            val fit = if (e == null) 6000L else if (e.sharp) 4000L else (end - e.fadeAt).coerceIn(3000L, 12_000L)
            val l = (if (set > 0) set else fit).coerceAtMost(room).coerceAtLeast(1000L)
            return Plan(key, from, to, at, (end - l).coerceAtLeast(0), l, inAt, 1.0, 0.0, 0.0, false, false)
        }
        val out = e?.tail?.takeIf { it.sure >= Tempos.LOOSE }
        val into = f?.head?.takeIf { it.sure >= Tempos.LOOSE }
        // the new song's tempo, doubled or halved towards the old one's, and how far to bend it
        val speed = if (out != null && into != null) {
            var r = out.bpm / into.bpm
            while (r > 1.5) r /= 2
            while (r < 0.75) r *= 2
            r.takeIf { abs(it - 1) <= 0.08 }
        } else null
        val beat = out?.period ?: 500.0
        val one = v1.value
        val hold = !one && e?.sharp == true
        var start = if (into != null && speed != null) into.barNear(inAt.toDouble()).toLong().let { if (it < inAt - 200) (it + 4 * into.period).toLong() else it } else inAt
        val l = when {
            set > 0 -> set
            one -> (32 * beat).toLong().coerceIn(8000L, 24_000L)
            // v2: the blend ends on the first bar where the new song lifts
            else -> into?.bars?.firstOrNull { it.at > start + 4000 && it.loud >= 0.75f }?.let { ((it.at - start) / (speed ?: 1.0)).toLong() }
                ?.coerceIn(4000L, 20_000L) ?: (16 * beat).toLong()
        }.coerceAtMost(room).coerceAtLeast(1000L)
        val last = if (hold) d else end
        var pt = (last - l).coerceAtLeast(0)
        if (out != null && speed != null) {
            pt = out.barNear(pt.toDouble()).toLong()
            while (pt + l > last && pt > 4 * out.period) pt -= (4 * out.period).toLong()
        }
        // v2 moves the blend a bar or two where the two songs' voices don't sing over each other
        if (!one && out != null && speed != null) {
            val old = Vocals.spans(linesOf(from).map { Vocals.Sung(it.at, it.words, it.parts.lastOrNull()?.first) })
            val new = Vocals.spans(linesOf(to).map { Vocals.Sung(it.at, it.words, it.parts.lastOrNull()?.first) })
            if (old.isNotEmpty() || new.isNotEmpty()) {
                val bar = 4 * out.period
                val probe = Plan(key, from, to, at, pt, l, start, speed, 0.0, 0.0, true, hold)
                pt = (0..3).map { (pt - it * bar).toLong() }.filter { it > 0 }.minByOrNull { t ->
                    Vocals.check(old, t.toDouble(), 1.0, new, start.toDouble(), l) { k -> gains(probe, k) }.cost
                } ?: pt
            }
        }
        val first = out?.let { o -> ((o.first - pt) % o.period + o.period) % o.period } ?: 0.0
        if (start < 0) start = 0
        return Plan(key, from, to, at, pt, l, start, speed ?: 1.0, first, if (speed != null) beat else 0.0, true, hold)
    }

    /** What's known of a song's ends, or null while it hasn't been read. */
    fun endsOf(id: String): Ends? = ends[id]

    /** Reads a song's first and last 25 seconds once, and keeps what they say. */
    private fun endsOf(s: Song, duration: Long): Ends? {
        ends[s.id]?.let { return it }
        val url = if (s.tube && Offline.file(s.id) == null) YouTube.stream(s.id) ?: return null else Player.where(s)
        if (url.isEmpty()) return null
        val r = 22_050
        val head = decode(url, 0.0, 25.0, r)
        val tail = decode(url, -25.0, 25.0, r)
        val d = head?.second?.takeIf { it > 0 } ?: tail?.second?.takeIf { it > 0 } ?: duration
        val tailAt = (d - 25_000).coerceAtLeast(0)
        val h = head?.first; val t = tail?.first
        // loudness in 100 ms windows
        fun levels(x: FloatArray): DoubleArray = DoubleArray(x.size / (r / 10)) { w ->
            var sum = 0.0
            for (j in w * (r / 10) until (w + 1) * (r / 10)) sum += x[j].toDouble() * x[j]
            sqrt(sum / (r / 10))
        }
        val hl = h?.let(::levels); val tl = t?.let(::levels)
        val hPeak = hl?.maxOrNull() ?: 0.0
        val soundAt = hl?.indexOfFirst { it > hPeak * 0.05 }?.takeIf { it > 0 }?.let { it * 100L } ?: 0L
        val typical = tl?.sorted()?.let { it[it.size * 3 / 4] } ?: 0.0
        val quiet = tl?.indexOfLast { it > typical * 0.05 }?.takeIf { it >= 0 }?.let { tailAt + (it + 1) * 100L } ?: d
        val fading = tl?.indexOfLast { it > typical * 0.5 }?.takeIf { it >= 0 }?.let { tailAt + (it + 1) * 100L } ?: quiet
        // loud right up to the last second: it stops rather than fades
        val sharp = tl != null && tl.size > 10 && tl.takeLast(10).average() > typical * 0.5
        val e = Ends(
            h?.let { Beat.find(it, r, 0L) }, t?.let { Beat.find(it, r, tailAt) },
            h?.let { Key.find(it, r) }, t?.let { Key.find(it, r) },
            d, soundAt, fading.coerceAtMost(quiet), quiet, sharp,
        )
        if (ends.size > 400) ends.clear()
        ends[s.id] = e
        return e
    }

    /**
     * Decodes secs seconds of url from `from` seconds in (from the end when negative) to mono
     * floats at rate, through a silent mpv of its own writing raw samples to a file. Gives the
     * samples and the whole song's length in ms (0 when mpv doesn't know it), or null.
     */
    fun decode(url: String, from: Double, secs: Double, rate: Int = 22_050): Pair<FloatArray, Long>? {
        val src = if (url.startsWith("ytm://")) YouTube.stream("y" + url.removePrefix("ytm://")) ?: return null else url
        val raw = File.createTempFile("ink-decode", ".f32")
        var m: Mpv? = null
        try {
            m = Mpv(mapOf(
                "vid" to "no", "audio-display" to "no", "terminal" to "no", "idle" to "yes", "ytdl" to "no",
                "ao" to "pcm", "ao-pcm-file" to raw.path, "ao-pcm-waveheader" to "no", "untimed" to "yes",
                "audio-format" to "float", "audio-channels" to "mono", "audio-samplerate" to rate.toString(),
                "start" to String.format(Locale.ROOT, "%.3f", from), "length" to String.format(Locale.ROOT, "%.3f", secs),
                "replaygain" to "no", "volume" to "100", "volume-max" to "100", "cache" to "yes",
            ))
            m.command("loadfile", src)
            var length = 0L
            val until = System.currentTimeMillis() + 60_000
            loop@ while (System.currentTimeMillis() < until) {
                when (val e = m.next(1.0)) {
                    is Mpv.Loaded -> length = ((m.get("duration")?.toDoubleOrNull() ?: 0.0) * 1000).toLong()
                    is Mpv.Ended -> break@loop
                    is Mpv.Shutdown -> break@loop
                    else -> {}
                }
            }
            m.close(); m = null
            val bytes = raw.readBytes()
            if (bytes.size < 4) return null
            val b = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asFloatBuffer()
            val out = FloatArray(b.remaining()); b.get(out)
            return out to length
        } catch (e: Throwable) {
            Log.d("decode: $e")
            return null
        } finally {
            m?.close()
            raw.delete()
        }
    }
}
