/*
 * Builds and plays tempo-matched mixes by reading each candidate song's tempo and key, ordering
 * the songs and handing them to the player. tempo and list each cancel the running job, then
 * launch one coroutine on the IO dispatcher. That coroutine reads songs through readEach,
 * publishes progress to state after every result, orders the hits with dj or opening and plays
 * them through playMix. place slots one more song into a queue that is already playing. The chosen
 * shape and the last mix's tempo are saved to files under Home.dir and read back from there.
 */
package app.ink.music

import java.io.File
import java.util.Random
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.buffer
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import org.json.JSONObject

/** Tempo-matched mixes. Reads the tempo and key of each song and orders them
 * so that songs flow into one another. */
object TempoMixes {
    /** BPM bands offered. */
    val TEMPOS = listOf(100, 110, 120, 125, 130, 140)

    /**
     * read counts songs processed out of of, and found counts those with a tempo read; playing,
     * done and songs are set only in the final state of a run.
     */
    data class State(
        val title: String,
        val bpm: Int,
        val read: Int,
        val of: Int,
        val found: Int,
        val playing: Boolean,
        val done: Boolean,
        val songs: List<Song> = emptyList()
    )

    /**
     * Stays null until the first mix starts.
     */
    internal val _state = MutableStateFlow<State?>(null)
    val state: StateFlow<State?> = _state

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Holds the running mix; every new mix cancels it first, so only one job updates state at a
     * time.
     */
    private var job: Job? = null

    private fun automix() {
        Crossfade.lend()
    }

    /** Plays [songs] with the crossfade marked as being inside a mix. */
    internal fun playMix(songs: List<Song>) {
        // The finally block resets inMix even if Player.play throws.
        Crossfade.inMix = true
        try {
            Player.play(songs)
        } finally {
            Crossfade.inMix = false
        }
    }

    fun genre(genre: String, bpm: Int) {
        // Each song is wrapped in a lambda because tempo takes song factories and resolves each
        // one inside the read.
        tempo(genre, bpm) { genreMixes(genre) }
    }

    fun yours(bpm: Int) {
        tempo("your music", bpm) { pool().map { s -> { s } } }
    }

    /**
     * Library and liked songs are summed without removing duplicates, so this can exceed what pool
     * returns.
     */
    fun yoursSize(): Int = Library.songs.value.size + TubeAccount.liked.value.size

    /** Candidate songs from the user's own music: often played and loved
     * songs first, then the rest dealt out artist by artist. */
    internal fun pool(): List<Song> {
        // out is keyed by id and keeps insertion order; names stops a second copy of the same
        // title and artist that comes under another id.
        val out = LinkedHashMap<String, Song>()
        val names = HashSet<String>()
        fun add(s: Song?) {
            if (s == null || s.station || s.episode || out.containsKey(s.id)) return
            if (names.add(Radio.key(s.title, s.artist))) out[s.id] = s
        }
        // Counts plays per song id across the whole history.
        val counts = History.read().groupingBy { it.id }.eachCount()
        val loved = Loved.ids.value
        // Keeps songs played at least twice or loved; a loved song played once scores 2 and ties
        // with an unloved song played twice.
        counts.entries.filter { it.value >= 2 || it.key in loved }
            .sortedByDescending { it.value + if (it.key in loved) 1 else 0 }
            .forEach { add(Library.song(it.key)) }
        // Loved songs never played twice follow; add skips any already taken.
        loved.forEach { add(Library.song(it)) }
        val plays = Listened.now.value.plays
        // Skip short clips; unknown durations stay.
        val rest = (Library.songs.value + TubeAccount.liked.value)
            .filter { (it.duration == 0L || it.duration > 60000L) && !out.containsKey(it.id) }
            .shuffled()
        // The artist key is the first name before a comma, trimmed and lowercased, so "Ana, Bo"
        // and "ana" share one list.
        val byArtist = rest.groupBy { it.artist.substringBefore(",").trim().lowercase() }
        // Artists missing from plays count as 0 and go last.
        val lists = byArtist.keys.sortedByDescending { plays[it] ?: 0 }
            .map { byArtist.getValue(it).toMutableList() }
        // Round-robin over artists, most played first.
        while (lists.any { it.isNotEmpty() } && out.size < 600) {
            lists.forEach { l -> if (l.isNotEmpty()) add(l.removeAt(0)) }
        }
        return out.values.toList()
    }

    private fun tempo(title: String, bpm: Int, candidates: suspend () -> List<() -> Song?>) {
        job?.cancel()
        automix()
        job = scope.launch {
            val picks = candidates()
            _state.value = State(title, bpm, 0, picks.size, 0, false, false)
            val found = ArrayList<Pair<Song, Tempos.Read>>()
            var read = 0
            // Up to four reads run at once; a null read adds no hit but still counts toward read.
            readEach(picks, 4) { tempoOf(it) }
                .collect { hit ->
                    read++
                    if (hit != null) found.add(hit)
                    _state.value = State(title, bpm, read, picks.size, found.size, false, false)
                }
            // Sorting by distance from the target tempo makes the closest song the start of the dj
            // chain.
            val songs = dj(found.sortedBy { Tempos.apart(it.second.bpm, bpm.toDouble()) }).map { it.first }
            // Records the tempo and the first song's id for keeping.
            songs.firstOrNull()?.let { tell(bpm, it.id) }
            _state.value = State(title, bpm, read, picks.size, found.size, songs.isNotEmpty(), true, songs)
            if (songs.isNotEmpty()) playMix(songs)
        }
    }

    /** Runs [read] over [items], up to [at] at a time, emitting results as they finish. */
    internal fun <T, R> readEach(items: List<T>, at: Int, read: suspend (T) -> R): Flow<R> =
        channelFlow {
            // Every item is launched at once and then waits for one of the permits, so results
            // arrive in finish order rather than list order; the flow completes once all launches
            // finish.
            val gate = Semaphore(at)
            for (item in items) launch { gate.withPermit { send(read(item)) } }
        }.buffer(at)

    /** The shape a mix takes, kept across runs. */
    private val shapeFile = File(Home.dir, "mix-shape")
    /**
     * Read once when the object starts; a missing file or an unknown name falls back to WAVES.
     */
    val shape = MutableStateFlow(
        runCatching { Shape.valueOf(shapeFile.readText().trim()) }.getOrDefault(Shape.WAVES)
    )

    fun shape(s: Shape) {
        shape.value = s
        // A failed write is ignored, and the new shape still holds in memory.
        runCatching { shapeFile.writeText(s.name) }
    }

    /** Orders [found] for the start of a mix in the given [shape]. */
    internal fun opening(
        found: List<Pair<Song, Tempos.Read>>, shape: Shape
    ): List<Pair<Song, Tempos.Read>> = when (shape) {
        Shape.WAVES -> waves(found)
        Shape.BUILD -> found.sortedBy { fold(it.second.bpm) }
        Shape.WIND -> found.sortedByDescending { fold(it.second.bpm) }
        Shape.STEADY -> {
            // Takes the middle folded tempo, the upper one for even sizes: [100, 120, 128, 140]
            // gives 128, and songs are then ordered by their distance from it.
            val mid = found.map { fold(it.second.bpm) }.sorted().let { it[it.size / 2] }
            found.sortedBy { abs(fold(it.second.bpm) - mid) }
        }
    }

    /** Mixes [songs] under [title] in the shape [shp]. */
    fun list(title: String, songs: List<Song>, shp: Shape = shape.value) {
        job?.cancel()
        automix()
        // A bpm of 0 marks a mix with no target tempo; the mix opens once three songs are read.
        job = scope.launch { tempoMixList(songs, title, shp) }
    }

    /** Inserts [s] after the upcoming song where it joins its neighbours most
     * smoothly, with a cost for going against the shape. */
    internal fun place(
        s: Pair<Song, Tempos.Read>,
        queued: ArrayList<Pair<Song, Tempos.Read>>,
        shape: Shape = Shape.BUILD
    ) {
        // Cost of one join: the tempo gap from the end of out to the start of into, plus a key
        // term of at most 0.02 (0.005 when a key is missing).
        fun meet(out: Tempos.Read, into: Tempos.Read): Double =
            Tempos.apart(out.outBpm, into.bpm) +
                (if (out.outKey != null && into.key != null)
                    Key.distance(out.outKey, into.key).coerceAtMost(4) else 1) * 0.005
        if (shape == Shape.WAVES) {
            // Waves keep their order: the pick goes to the end.
            queued.add(s)
            Player.add(s.first)
            return
        }
        // Insertion starts after the upcoming song: with now 3 and 10 queued, from is 5, so the
        // current and next songs keep their places.
        val now = Player.index().coerceAtLeast(0)
        val from = (now + 2).coerceIn(1, queued.size)
        val r = s.second
        // Slot p sits between queued[p-1] and queued[p]; its cost adds the join in plus the two
        // new joins minus the join they replace, and the end slot has no after term.
        val at = (from..queued.size).minByOrNull { p ->
            val before = queued[p - 1].second
            val after = queued.getOrNull(p)?.second
            val back = when (shape) {
                // BUILD charges for a drop in folded tempo: 130 before and 120 new costs 10/100 =
                // 0.1; WIND charges for a rise instead.
                Shape.BUILD -> (fold(before.bpm) - fold(r.bpm)).coerceAtLeast(0.0) / 100
                Shape.WIND -> (fold(r.bpm) - fold(before.bpm)).coerceAtLeast(0.0) / 100
                Shape.STEADY, Shape.WAVES -> 0.0
            }
            meet(before, r) + (after?.let { meet(r, it) - meet(before, it) } ?: 0.0) + back
        } ?: queued.size
        queued.add(at, s)
        Player.insert(s.first, at)
    }

    /** Nearest-neighbour order from the first song: each next track is the
     * one closest in tempo to the last one's end, key distance breaking near-ties. */
    internal fun dj(
        found: List<Pair<Song, Tempos.Read>>
    ): List<Pair<Song, Tempos.Read>> {
        if (found.isEmpty()) return found
        val left = found.toMutableList()
        // The first song is always the start of the chain.
        val out = arrayListOf(left.removeAt(0))
        while (left.isNotEmpty()) {
            val last = out.last().second
            val i = left.indices.minByOrNull {
                val r = left[it].second
                // The tempo gap is weighted by 10 and the key term is at most 0.2; a missing key
                // counts as distance 2, or 0.1.
                Tempos.apart(r.bpm, last.outBpm) * 10 +
                    (if (last.outKey != null && r.key != null)
                        Key.distance(last.outKey, r.key).coerceAtMost(4) else 2) * 0.05
            } ?: 0
            out.add(left.removeAt(i))
        }
        return out
    }

    /** Splits [found] into slow, middle and fast bands and deals them into
     * waves, each running through all three bands in a random rotation.
     * Picks prefer nearby keys and are penalised for repeating a key or an artist. */
    internal fun waves(
        found: List<Pair<Song, Tempos.Read>>,
        after: Pair<Song, Tempos.Read>? = null,
        random: Random = Random()
    ): List<Pair<Song, Tempos.Read>> {
        // With fewer than four songs there are no bands, only folded-tempo order.
        if (found.size < 4) return found.sortedBy { fold(it.second.bpm) }
        val sorted = found.sortedBy { fold(it.second.bpm) }
        val n = sorted.size
        // The slowest 20% and the fastest 43% form their own bands; the rest is the middle.
        val slowN = (n * 0.20).toInt().coerceAtLeast(1)
        val fastN = (n * 0.43).toInt().coerceAtLeast(1)
        val slow = sorted.take(slowN).shuffled(random)
        val fast = sorted.takeLast(fastN).shuffled(random)
        // coerceAtLeast keeps the end from falling before slowN, so the middle can be empty but
        // never inverted.
        val mid = sorted.subList(slowN, (n - fastN).coerceAtLeast(slowN)).shuffled(random)
        val count = (n / 30).coerceAtLeast(1) // a wave plays about 30 songs

        /** Deals [pool] round-robin into [count] parts. */
        fun deal(count: Int, pool: List<Pair<Song, Tempos.Read>>): List<MutableList<Pair<Song, Tempos.Read>>> =
            List(count) { w -> pool.filterIndexed { i, _ -> i % count == w }.toMutableList() }

        val fasts = deal(count, fast)
        val slows = deal(count, slow)
        val mids = deal(count, mid)
        // The middle song's folded tempo is the target for the MID phase.
        val middle = fold(sorted[n / 2].second.bpm)

        val waves = (0 until count).map { w ->
            val blocks = listOf(Phase.FAST to fasts[w], Phase.SLOW to slows[w], Phase.MID to mids[w])
            // The three rotations are fast-slow-middle, slow-middle-fast and middle-fast-slow; the
            // waves themselves are also shuffled.
            val order = when (random.nextInt(3)) {
                0 -> listOf(0, 1, 2)
                1 -> listOf(1, 2, 0)
                else -> listOf(2, 0, 1)
            }
            order.map { blocks[it] }
        }.shuffled(random)
        val out = ArrayList<Pair<Song, Tempos.Read>>()
        // last starts as after, null by default, so the first pick has no key or artist
        // constraint.
        var last = after
        var sameKey = 0
        for (wave in waves) {
            for ((phase, pool) in wave) {
                while (pool.isNotEmpty()) {
                    // Prefer songs whose key sits close to the last one's.
                    val lastKey = last?.second?.outKey
                    val fits = pool.filter {
                        val k = it.second.key
                        lastKey == null || k == null || Key.distance(lastKey, k) <= 1
                    }.ifEmpty { pool }
                    val lastWho = last?.first?.artist?.lowercase()?.substringBefore(",")?.trim()
                    // Score by phase; a repeated key or the same artist costs
                    // points, never songs.
                    val pick = fits.minByOrNull { c ->
                        val b = fold(c.second.bpm)
                        // FAST takes the highest folded tempo first and SLOW the lowest; MID takes
                        // the one nearest middle, with the gap doubled.
                        var k = when (phase) {
                            Phase.FAST -> -b
                            Phase.SLOW -> b
                            Phase.MID -> abs(b - middle) * 2
                        }
                        val ck = c.second.key
                        // sameKey is at least 1 after one same-key join, so only a third song in
                        // the same key pays the 40.
                        if (sameKey >= 1 && lastKey != null && ck != null &&
                            Key.distance(lastKey, ck) == 0) k += 40.0
                        if (lastWho != null && c.first.artist.lowercase()
                                .substringBefore(",").trim() == lastWho) k += 60.0
                        // Up to 3 random points break ties between close candidates.
                        k + random.nextDouble() * 3
                    }!!
                    pool.remove(pick)
                    // The run counter resets whenever the pick changes key or either key is
                    // unknown.
                    sameKey = if (lastKey != null &&
                        pick.second.key?.let { Key.distance(lastKey, it) == 0 } == true) sameKey + 1 else 0
                    out.add(pick)
                    last = pick
                }
            }
        }
        return out
    }

    /** Fold a tempo onto the one feel: DJ tempos double and halve each other. */
    internal fun fold(bpm: Double): Double {
        // Doubles or halves the tempo into the range 85 to just under 170: 60 becomes 120 and 180
        // becomes 90.
        var b = bpm
        while (b < 85.0) b *= 2
        while (b >= 170.0) b /= 2
        return b
    }

    /** Remembers the tempo of the last mix and the song it started with. */
    internal fun tell(bpm: Int, first: String) {
        // A failed write is ignored and the mix goes on.
        runCatching {
            Keep.write(
                File(Home.dir, "mix-tempo.json"),
                JSONObject().put("bpm", bpm).put("first", first).toString()
            )
        }
    }

    /** The remembered tempo, if the last mix started with [first]. */
    fun keeping(first: String?): Double? = runCatching {
        val o = JSONObject(File(Home.dir, "mix-tempo.json").readText())
        // Returns the tempo only when first matches the stored id; a missing file or field gives
        // null.
        o.getDouble("bpm").takeIf { first != null && o.getString("first") == first }
    }.getOrNull()

    /**
     * Used only by waves to score picks within a band.
     */
    private enum class Phase { FAST, SLOW, MID }

    /**
     * word is the text shown for each shape.
     */
    enum class Shape(val word: String) {
        WAVES("waves"), BUILD("build up"), STEADY("steady"), WIND("wind down")
    }
}
