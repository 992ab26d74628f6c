/*
 * Runs a self-feeding queue mix. start() finds a seed and stores its id in first, and while that
 * song heads the player queue, heard, listed and loved record how each song was received in the
 * went ledger. Each more() call turns that ledger into memory and lane lessons, asks related,
 * Last.fm, ListenBrainz and mood sources in parallel, adds flow and reach bonuses, lets
 * FrequencyMix.pick choose, and resolves up to BATCH picks to playable songs. given, went, counted
 * and lately are shared between callers and worker threads and are touched under the object's
 * lock. Dials, lane lessons and memory persist as JSON files.
 */
package app.ink.music

import java.io.File
import java.util.Random
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Your Frequency: a self-running mix that gathers candidates from several sources (related songs, Last.fm,
 * ListenBrainz, your own listening, the mood list), picks a few at a time and learns from how they are heard.
 * Every returned song keeps its lane, seed artist and source in [given].
 */
object YourFrequency {
    /**
     * The SupervisorJob keeps one failed start() launch from cancelling the scope for later
     * launches.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val file = File(Home.dir, "frequency.json")
    private val learnedFile = File(Home.dir, "frequency-learned.json")
    private val memoryFile = File(Home.dir, "frequency-memory.json")
    private const val BATCH = 4 // songs added per call to more()

    /**
     * Restored from the file on first use; a missing or NaN tuned value reads as 0.5.
     */
    val dials = MutableStateFlow(read().let {
        FrequencyMix.Dials(it.optDouble("tuned", 0.5).let { v -> if (v.isNaN()) 0.5 else v }, it.optString("mood"))
    })
    /** The id of the song Your Frequency started with; null while it isn't running. */
    val first = MutableStateFlow<String?>(null)
    /**
     * True while start() is looking for a seed; further start() calls return at once until it
     * resets.
     */
    val starting = MutableStateFlow(false)

    /**
     * Time of the last successful start; more() passes it to memory.sitting as the sitting's
     * beginning.
     */
    internal var started = 0L
    /**
     * Keyed by Radio.key(title, artist). more() writes one entry per returned song and caps the
     * map at 300. heard, listed and loved read lane and seed artist from it, so a reaction can be
     * credited to where the song came from.
     */
    internal val given = LinkedHashMap<String, Triple<String, String, String>>() // key -> lane, through, source
    /**
     * One entry per key: a later reaction to the same song overwrites the earlier one.
     */
    internal val went = LinkedHashMap<String, FrequencyMix.Went>() // this sitting, auto's own songs only
    /**
     * Memos of ledger entries already fed to memory or already used for a lane lesson, so repeated
     * more() passes over the same went don't count them twice.
     */
    internal val counted = HashSet<String>()
    /**
     * Artists of the last 12 songs more() returned, oldest first.
     */
    internal val lately = ArrayList<String>()
    private var moodOf = ""
    private var moodSongs: List<Pair<String, String>> = emptyList() // the mood lane's candidates, cached for moodOf

    /** Songs that came up for Your Frequency but weren't played; the 24 newest are kept. */
    val passed = MutableStateFlow<List<Song>>(emptyList())

    /**
     * Stations and episodes are dropped. New songs go in front and distinctBy keeps the first copy
     * of an id, so a repeat moves to the front. Example: 20 held plus 10 new leaves 24, and the
     * oldest 6 fall off.
     */
    fun passed(songs: List<Song>) {
        val real = songs.filter { !it.station && !it.episode }
        if (real.isEmpty()) return
        passed.value = (real + passed.value).distinctBy { it.id }.take(24)
    }

    /** Jump to one of the collected songs; it leaves the collection. */
    fun playPassed(s: Song) {
        passed.value = passed.value.filter { it.id != s.id }
        // When the mix isn't at the head of the queue the song just plays on its own; otherwise
        // it's inserted next and jumped to, leaving the mix's queue around it.
        if (!playing()) { Player.play(listOf(s)); return }
        Player.playNext(s)
        val i = Player.queue.value.indexOfFirst { it.id == s.id }
        if (i >= 0) Player.jump(i)
    }

    /**
     * Only songs more() returned and that haven't been evicted from given have a lane; others give
     * null.
     */
    fun laneOf(s: Song): String? = synchronized(this) { given[Radio.key(s.title, s.artist)]?.first }?.let {
        if (it == "far") "new" else it // "far" is shown as "new"
    }

    /**
     * Running means the queue's head is still the starting song; a queue that replaced it makes
     * this false even while first is set.
     */
    fun playing(): Boolean { val h = first.value; return h != null && Player.queue.value.firstOrNull()?.id == h }

    /**
     * Saving is best effort and a write failure is ignored; the player is only retuned while the
     * mix is playing.
     */
    fun turn(d: FrequencyMix.Dials) {
        dials.value = d
        runCatching { Keep.write(file, JSONObject().put("tuned", d.tuned).put("mood", d.mood).toString()) }
        if (playing()) Player.frequencyRetune()
    }

    /** Starts Your Frequency (the Play Your Frequency card). */
    fun start() {
        if (starting.value) return
        starting.value = true
        scope.launch {
            try {
                // The opener is picked and played in YourFrequencyStart.kt; its finally resets
                // starting.
                startYourFrequency()
            } finally { starting.value = false }
        }
    }

    /** Tune to a mood on the dial, then start. */
    fun startIn(mood: String) { turn(dials.value.copy(mood = mood)); start() }

    /**
     * Clearing first makes playing() false, so more() returns nothing and reactions are no longer
     * recorded.
     */
    fun stopped() { first.value = null }

    fun heard(s: Song, ms: Long) {
        if (!playing() || s.station || s.episode) return
        val k = Radio.key(s.title, s.artist)
        // FrequencyMix.how classifies the play from ms against the duration; null means there is
        // nothing to record.
        val (how, strength) = FrequencyMix.how(ms, s.duration) ?: return
        synchronized(this) {
            // going through a song that was already gone through or kept counts as kept
            val repeat = how == FrequencyMix.How.THROUGH &&
                (went[k]?.how == FrequencyMix.How.THROUGH || went[k]?.how == FrequencyMix.How.KEPT)
            // Lane and seed artist come from given and are empty for songs more() never gave.
            // Example: a song kept earlier and then played through again is stored as KEPT, with
            // no strength passed.
            went[k] = if (repeat) FrequencyMix.Went(s.artist, given[k]?.first ?: "", given[k]?.second ?: "", FrequencyMix.How.KEPT, System.currentTimeMillis())
                else FrequencyMix.Went(s.artist, given[k]?.first ?: "", given[k]?.second ?: "", how, System.currentTimeMillis(), strength)
        }
    }

    /** Picked from a list while auto plays — a small yes. */
    fun listed(s: Song) {
        if (!playing()) return
        val k = Radio.key(s.title, s.artist)
        // Recorded as KEPT, the same weight a repeated play-through gets.
        synchronized(this) { went[k] = FrequencyMix.Went(s.artist, given[k]?.first ?: "", given[k]?.second ?: "", FrequencyMix.How.KEPT, System.currentTimeMillis()) }
    }

    fun loved(s: Song, on: Boolean) {
        if (!on || !playing()) return // only loving counts, un-loving says nothing
        val k = Radio.key(s.title, s.artist)
        synchronized(this) { went[k] = FrequencyMix.Went(s.artist, given[k]?.first ?: "", given[k]?.second ?: "", FrequencyMix.How.LOVED, System.currentTimeMillis()) }
    }

    /** What your listening points at, as songs of [pool]. */
    fun ranked(pool: List<Song>): List<Song> {
        val taste = Fresh.taste.value
        val byKey = pool.associateBy { Radio.key(it.title, it.artist) }
        val loved = Loved.ids.value
        val hist = History.read().map { Triple(Radio.key(it.title, it.artist), it.artist, it.at) }
        return FrequencyMix.yours(hist, pool.filter { it.id in loved }.map { Radio.key(it.title, it.artist) }.toSet(), { taste.of(it) }).mapNotNull { byKey[it.first] }
    }

    /** Another mixer-load: a small batch of songs to append; empty while Your Frequency isn't running. */
    fun more(queue: List<Song>, current: Int, queued: Set<String>): List<Song> {
        // Only first is checked here, not playing(), so a set first still yields songs.
        if (first.value == null) return emptyList()
        val d = dials.value
        val taste = Fresh.taste.value
        fun tasteOf(artist: String) = moreTasteOf(taste, artist)
        // A var because the ledger pass below may add lane lessons.
        var learned = learned()
        val memory = memory()
        val now = System.currentTimeMillis()
        // The memory is told the sitting spans from the last start to now before the ledger is fed
        // to it.
        memory.sitting(started, now)

        // this sitting's ledger; feed the memory and learn the lane lessons it has earned
        val sitting = synchronized(this) {
            FrequencyMix.Sitting(went.values.sortedBy { it.at }).also {
                for ((k, w) in went) {
                    // loves and keeps are fed to the memory once per kind; other songs until they teach a lane lesson
                    val repeatable = w.how == FrequencyMix.How.LOVED || w.how == FrequencyMix.How.KEPT
                    // Loves and keeps get a per-kind memo such as "k#loved" or "k#kept", so a song
                    // can feed memory once as kept and once as loved. Other reactions use the bare
                    // key, which isn't added here, so they feed memory on every pass until a lane
                    // lesson below adds the key.
                    val memo = if (repeatable) "$k#${w.how.name.lowercase()}" else k
                    if (memo !in counted) {
                        memory.went(w.artist, given[k]?.third ?: "", w.how, w.at, w.strength)
                        if (repeatable) counted += memo
                    }
                    // A play-through of at least 0.9 teaches the lane a good lesson, a leave of at
                    // least 0.7 a bad one, each once per key. Adding the key to counted also stops
                    // that song's bare-key memory feeding.
                    val strongYes = w.how == FrequencyMix.How.THROUGH && w.strength >= 0.9
                    val strongNo = w.how == FrequencyMix.How.LEFT && w.strength >= 0.7
                    if (w.lane.isNotEmpty() && (strongYes || strongNo) && k !in counted) {
                        learned = learned.with(w.lane, w.how == FrequencyMix.How.THROUGH)
                        counted += k
                    }
                }
            }
        }
        // Lessons are saved on every pass, changed or not.
        keepLearned(learned)

        val heard = History.read()
        val pool = TempoMixes.pool().filter { !it.station && !it.episode && !Blocked.hides(it) }
        val poolByKey = pool.associateBy { Radio.key(it.title, it.artist) }
        // Refused artists score -1 here. Only history songs still in the pool are kept.
        val yoursPool = FrequencyMix.yours(heard.map { Triple(Radio.key(it.title, it.artist), it.artist, it.at) }, emptySet(), { tasteOf(it) })
            .filter { poolByKey.containsKey(it.first) }

        // the song playing now, or the last one queued
        val anchor = (queue.getOrNull(current) ?: queue.lastOrNull())
        // seeds: queued songs by the sitting's seed artists, else the anchor, plus one of your own songs
        val heardArtists = sitting.seeds(2)
        // For up to two seed artists from the sitting, the latest queued song by the same artist,
        // compared through who().
        val roomSeeds = heardArtists.mapNotNull { a -> queue.lastOrNull { FrequencyMix.who(it.artist) == FrequencyMix.who(a) } }
        // One random pick from the top 20 of your own songs.
        val mine = yoursPool.take(20).shuffled().firstOrNull()?.first?.let(poolByKey::get)
        // At most three seeds: the room seeds, or the anchor when there are none, plus your own
        // pick, with duplicate ids removed.
        val seeds = (roomSeeds.ifEmpty { listOfNotNull(anchor) } + listOfNotNull(mine))
            .distinctBy { it.id }.take(3).map { Radio.Seed(it.id, it.title, it.artist) }
        // Artists with any reaction other than LEFT; laneFor won't call them far.
        val notLeft = synchronized(this) { went.values.filter { it.how != FrequencyMix.How.LEFT }.map { FrequencyMix.who(it.artist) }.toSet() }

        // all sources are asked at once, one thread per seed plus one for the mood list
        val ask = Executors.newFixedThreadPool(maxOf(seeds.size, 1) + 1)
        val lastfmOn = !Local.on
        val earFutures = seeds.map { seed -> ask.submit<Ears> {
            val related = runCatching {
                // When Local is on, seeds whose id starts with "y" get no server similars.
                if (Local.on) { if (seed.id.startsWith("y")) emptyList() else Server.similar(seed.id, seed.title, seed.artist) }
                else Radio.related(seed)
            }.getOrDefault(emptyList())
            // Last.fm's outside-library tracks are only asked for when Local is off.
            val lf = runCatching { lastFm(seed, lastfmOn) }.getOrDefault(Ears())
            // ListenBrainz's similar artists for the seed's lead artist, off the device only
            val lb = if (Local.on) emptyList() else runCatching { Similar.listenBrainzArtists(seed.artist.substringBefore(", ").trim(), 20).map { it.first } }.getOrDefault(emptyList())
            Ears(related, lf.owned, lf.beyond, lf.named + lb, if (Local.on) "server" else "related")
        } }
        // The mood list is only used when Local is off and the dial's mood matches a known
        // InkMoods key.
        val moodDef = InkMoods.ALL.firstOrNull { it.key == d.mood }?.takeIf { !Local.on }
        val moodFuture = moodDef?.let { md ->
            ask.submit<List<Pair<String, String>>> {
                // cached per mood, so a new pass doesn't ask again
                if (moodOf == md.key) moodSongs
                else runCatching { InkMoods.songs(md, LastFm.key) }.getOrDefault(emptyList()).also { if (it.isNotEmpty()) { moodOf = md.key; moodSongs = it } }
            }
        }
        // Each seed gets up to 30 seconds; a timeout or failure yields empty Ears, so a slow
        // source drops only its own seed.
        val earsList = earFutures.map { runCatching { it.get(30, TimeUnit.SECONDS) }.getOrDefault(Ears()) }
        val moodSongs = moodFuture?.let { runCatching { it.get(20, TimeUnit.SECONDS) }.getOrDefault(emptyList()) } ?: emptyList()
        // shutdownNow interrupts any job still running after its wait.
        ask.shutdownNow()

        val heardKeys = heard.map { Radio.key(it.title, it.artist) }.toHashSet()
        val recentWindow = System.currentTimeMillis() - 48 * 3_600_000L // the last two days
        val recentKeys = heard.filter { it.at > recentWindow }.map { Radio.key(it.title, it.artist) }.toHashSet()
        // A candidate is fine when it isn't queued, wasn't heard in the last two days and isn't
        // flagged by Radio.odd.
        fun fine(k: String, title: String) = k !in queued && k !in recentKeys && !Radio.odd(title)
        // Heard before gives yours. A taste below 0.2, or NaN since the test is negated, for an
        // artist not in notLeft gives far; anything else is near. Example: taste 0.1 and no
        // reaction gives far, but the same taste with a keep this sitting gives near.
        fun laneFor(k: String, artist: String) = if (k in heardKeys) "yours"
            else if (!(taste.of(artist) >= 0.2) && FrequencyMix.who(artist) !in notLeft) "far" else "near"

        val songs = HashMap<String, Song>() // key -> a playable known song
        val found = ArrayList<FrequencyMix.Found>()
        val beyond = HashMap<String, Pair<String, String>>() // key -> title/artist of songs outside the library
        val named = HashSet<String>() // artists any source named as similar
        earsList.forEachIndexed { i, ears ->
            val through = seeds.getOrNull(i)?.artist ?: ""
            ears.named.forEach { named += FrequencyMix.who(it) }
            // Related songs carry the Ears source; owned Last.fm matches carry "lastfm".
            for ((list, lane) in listOf(ears.related to ears.source, ears.owned to "lastfm")) {
            // ranked by the order the source offered them
            for ((r, s) in list.withIndex()) {
                val k = Radio.key(s.title, s.artist)
                if (s.id in queued || !fine(k, s.title) || Blocked.hides(s)) continue
                // The first source to offer a key supplies its Song.
                songs.putIfAbsent(k, s)
                // Example: a 4-song list ranks 0.8, 0.6, 0.4 and 0.2.
                val rankIn = 1.0 - r.toDouble() / (list.size + 1)
                found += FrequencyMix.Found(k, s.artist, laneFor(k, s.artist), rankIn, through, lane)
            }
            }
            for ((r, t) in ears.beyond.withIndex()) {
                val k = Radio.key(t.title, t.artist)
                if (!fine(k, t.title) || Blocked.hides(t.title, t.artist)) continue
                beyond.putIfAbsent(k, t.title to t.artist)
                val rankIn = 1.0 - r.toDouble() / (ears.beyond.size + 1)
                // songs outside the library rank a little lower than the ones you own
                found += FrequencyMix.Found(k, t.artist, laneFor(k, t.artist), rankIn * 0.9, through, "lastfm")
            }
        }
        // your own songs, their score fading with the rank
        yoursPool.take(60).forEachIndexed { r, (k, score) ->
            val s = poolByKey[k] ?: return@forEachIndexed
            if (s.id !in queued && fine(k, s.title)) { songs.putIfAbsent(k, s)
                // The score is clamped to 0..1, then scaled from 1.0 at rank 0 down to about 0.51
                // at rank 59.
                found += FrequencyMix.Found(k, s.artist, "yours", score.coerceIn(0.0, 1.0) * (1.0 - r / 120.0), source = "yours") }
        }
        // Mood candidates ordered by your taste for their artist; the top 40 are kept.
        val moodRanked = moodSongs.sortedByDescending { tasteOf(it.second) }.take(40)
        moodRanked.forEachIndexed { r, (t, a) ->
            val k = Radio.key(t, a)
            if (fine(k, t) && !Blocked.hides(t, a)) found += FrequencyMix.Found(k, a, "mood", 1.0 - r.toDouble() / (moodRanked.size + 1), source = "mood")
        }
        // recently given artists: the sitting's, the last 8 played, everything still ahead in the queue, and the latest picks
        val recentArtists = synchronized(this) { went.values.sortedBy { it.at }.map { it.artist } } +
            queue.take(current + 1).takeLast(8).map { it.artist } + queue.drop(current + 1).map { it.artist } +
            synchronized(this) { lately.toList() }
        // how many of the given songs each lane brought
        val queueCredit = synchronized(this) { given.values.groupingBy { it.first }.eachCount() }
        // A failed stuck lookup leaves an empty list for aim.
        val aim = memory.aim(runCatching { memory.stuck(heard.map { Triple(it.artist, it.at, it.ms) }, emptyMap()) }.getOrDefault(emptyList()))
        val nowSound = anchor?.let { sound(it, false) }
        // Example: rank 0.8, source worth 1, two agreeing ears and taste 0.3 give 0.8 + 0.4 + 0.3
        // = 1.5. Negative taste adds nothing.
        fun pre(f: FrequencyMix.Found) = morePre(memory, taste, f)
        val agreed = FrequencyMix.agreed(found, named)
        // the 10 best candidates not from your own songs get a flow score against what plays now
        val front = agreed.filter { it.lane != "yours" }.sortedByDescending { pre(it) }.take(10)
        val plus = ConcurrentHashMap<String, Double>()
        val listened = ConcurrentHashMap<String, Long>()
        val look = Executors.newFixedThreadPool(4)
        front.mapIndexed { i, f -> look.submit(Runnable {
            val s = songs[f.key]
            val title = s?.title ?: beyond[f.key]?.first
                ?: moodSongs.firstOrNull { Radio.key(it.first, it.second) == f.key }?.first ?: return@Runnable
            // Only the two best read a tempo, and only when Preview.secs is 0; the rest use a kept
            // tempo. Songs not in the library get a gain-only Sound.
            val next = s?.let { sound(it, i < 2 && Preview.secs.value == 0) }
                ?: FrequencyFlow.Sound(gain = FrequencyFlow.gain(title, f.artist))
            var b = FrequencyFlow.follows(nowSound, next)
            // Far candidates also get a reach bonus from listener count against aim; the count is
            // kept for memory.brought.
            if (f.lane == "far" && LastFm.key.isNotBlank()) {
                FrequencyFlow.listeners(title, f.artist, LastFm.key)?.let { l ->
                    listened[f.key] = l
                    b += FrequencyFlow.aimed(l, aim)
                }
            }
            plus[f.key] = b
        }) }.forEach { runCatching { it.get(20, TimeUnit.SECONDS) } }
        look.shutdownNow()
        // The flow and reach bonuses go in as laneCredit, alongside dials, taste, sitting,
        // lessons, recent artists and memory.
        val charted = FrequencyMix.pick(agreed, d, { tasteOf(it) }, sitting, learned,
            recentArtists, 6, taste.appetite,
            given0 = queueCredit, memory = memory, near = plus)
        // songs not already known are looked up on YouTube by title and artist
        val hydrated = ArrayList<Song>()
        // Picks are walked in order until BATCH songs resolve; unresolvable picks are skipped, so
        // fewer than BATCH may come back.
        for (c in charted) {
            if (hydrated.size >= BATCH) break
            // Known songs are used as they are; others need a title from the mood list or the
            // outside tracks before a YouTube lookup.
            val t = moodSongs.firstOrNull { Radio.key(it.first, it.second) == c.key }?.first
                ?: beyond[c.key]?.first
            val final = songs[c.key]
                ?: t?.let { runCatching { YouTube.find(it, c.artist) }.getOrNull() }
                ?: continue
            hydrated += final
            // Only far picks whose artist never appears in history are credited to their source.
            if (c.lane == "far" && heard.none { FrequencyMix.who(it.artist) == FrequencyMix.who(final.artist) }) {
                // remember which source brought an artist you had never heard
                memory.brought(final.artist, c.source, now, listened[c.key] ?: 0L)
            }
            synchronized(this) {
                given[c.key] = Triple(c.lane, c.through, c.source)
                // lately keeps its 12 newest artists.
                lately += final.artist; while (lately.size > 12) lately.removeAt(0)
                // keep the ledger bounded; insertion order ⇒ evict the oldest
                while (given.size > 300) given.remove(given.keys.first())
            }
        }
        // Memory is saved once, after all picks.
        keepMemory(memory)
        Log.d("frequency: ${sitting.size} this sitting; seeds ${seeds.joinToString { it.artist }}; ${hydrated.joinToString { t -> val g = given[Radio.key(t.title, t.artist)]; "${t.title} - ${t.artist} (${g?.first}, ${g?.third})" }}; ${charted.count { it.ears > 1 }} of ${charted.size} agreed on")
        return hydrated
    }

    /** Last.fm's similar tracks and artists for the seed: those in your library, plus (with [beyond]) up to
     *  30 similar tracks outside it. Needs a key. */
    private fun lastFm(s: Radio.Seed, beyond: Boolean): Ears {
        // Without a Last.fm key every list is empty.
        if (LastFm.key.isBlank()) return Ears()
        val library = Library.songs.value.filter { !it.station && !it.episode }
        val home = s.artist.substringBefore(", ").trim() // the seed's lead artist
        val owned = library.associateBy { Radio.key(it.title, it.artist) }
        // Similar tracks are looked up by the seed's title and its lead artist only.
        val all = Similar.lastFmTracks(s.title, home, LastFm.key)
        val related = all.mapNotNull { owned[Radio.key(it.title, it.artist)] }
        val byArtist = library.groupBy { FrequencyMix.who(it.artist) }
        // Seeding with the id's hash makes each similar artist's shuffled pair the same across
        // passes for the same seed.
        val rng = Random(s.id.hashCode().toLong()) // the same spread for the same seed
        val similar = Similar.lastFmArtists(home, LastFm.key, 20)
        val neighbourSongs = similar
            .flatMap { (a, _) -> byArtist[FrequencyMix.who(a)].orEmpty().shuffled(rng).take(2) }
        // The seed itself is removed, and a song offered both ways appears once.
        val ownedSongs = (related + neighbourSongs).filter { it.id != s.id }.distinctBy { it.id }
        val droplings = if (!beyond) emptyList() else
            all.filter { !owned.containsKey(Radio.key(it.title, it.artist)) }.take(30)
        return Ears(owned = ownedSongs, beyond = droplings, named = similar.map { it.first })
    }

    private fun sound(s: Song, read: Boolean): FrequencyFlow.Sound {
        // A kept tempo is preferred; with read, the tempo is computed, and a failure leaves bpm 0
        // and no key. The out key falls back to the key, and stations and episodes get no gain.
        val t = Tempos.kept(s.id) ?: if (read) runCatching { Tempos.of(s) }.getOrNull() else null
        return FrequencyFlow.Sound(t?.bpm ?: 0.0, t?.key, t?.outBpm ?: 0.0, t?.outKey ?: t?.key, if (s.station || s.episode) null else FrequencyFlow.gain(s.title, s.artist))
    }

    /**
     * A missing or unreadable file gives empty lessons.
     */
    private fun learned(): FrequencyMix.Learned = runCatching {
        val j = JSONObject(readText(learnedFile))
        FrequencyMix.Learned(j.map("good"), j.map("bad"))
    }.getOrElse { FrequencyMix.Learned() }

    /**
     * Reads an object of integer values in file order; a missing key gives an empty map.
     */
    private fun JSONObject.map(k: String): Map<String, Int> = optJSONObject(k)?.let { o -> LinkedHashMap<String, Int>().also { for (key in o.keys()) it[key] = o.optInt(key) } } ?: emptyMap()
    private fun keepLearned(l: FrequencyMix.Learned) { runCatching { Keep.write(learnedFile, JSONObject().put("good", JSONObject(l.good)).put("bad", JSONObject(l.bad)).toString()) } }

    /** How much a found song is worth before the flow look: its rank by its source's worth, its
     *  agreeing ears, and the taste for its artist (a refused one adds nothing). */
    internal fun morePre(memory: FrequencyMemory, taste: Taste, f: FrequencyMix.Found): Double =
        f.rank * memory.worth(f.source) + (f.ears - 1) * 0.4 +
            (if (taste.refused(f.artist)) -1.0 else taste.of(f.artist)).coerceAtLeast(0.0)

    /** The taste for an artist; a refused one scores -1. */
    internal fun moreTasteOf(taste: Taste, artist: String): Double = if (taste.refused(artist)) -1.0 else taste.of(artist)

    /** The memory ledger, read whole; a missing or broken file reads as fresh. */
    fun memory(): FrequencyMemory = FrequencyMemory.of(runCatching { readText(memoryFile) }.getOrNull())
    private fun keepMemory(m: FrequencyMemory) { runCatching { Keep.write(memoryFile, m.json()) } }

    /** The artists the memory finds you stuck on, from your history and when you last loved each artist. */
    fun stuck(): List<String> {
        // On an id collision the liked account's song wins, since map plus keeps the right side.
        val inLib = (Library.songs.value.associateBy { it.id } + TubeAccount.liked.value.associateBy { it.id })
        val lovedAt = HashMap<String, Long>() // per artist: when you last loved anything of theirs
        for (id in Loved.ids.value) {
            val s = inLib[id] ?: continue
            val ts = Loved.lovedAt(s) ?: continue
            // Love times are grouped by lead artist, the text before the first ", ".
            val a = s.artist.substringBefore(", ")
            // Keeps the latest love per artist.
            if (ts > (lovedAt[a] ?: 0L)) lovedAt[a] = ts
        }
        val hist = History.read().map { Triple(it.artist, it.at, it.ms) }
        return memory().stuck(hist, lovedAt)
    }

    /**
     * A missing or malformed file reads as an empty object, so the dials' defaults apply.
     */
    private fun read(): JSONObject = runCatching { JSONObject(readText(file)) }.getOrElse { JSONObject() }

    /** What one seed's sources answered. */
    private class Ears(
        val related: List<Song> = emptyList(),
        val owned: List<Song> = emptyList(),
        val beyond: List<Similar.Track> = emptyList(),
        val named: List<String> = emptyList(),
        val source: String = "related",
    )
}
