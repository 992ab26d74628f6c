/*
 * Keeps the listener's taste and the seen-and-tapped record, and uses them to order home shelves
 * and picks. opened() counts a new visit after a long enough absence and starts taste rebuilds,
 * and away() records the leaving time that the next opened() compares against. build() reads
 * history, loves, library and brought-in artists, and publishes to taste twice: once at once, then
 * again with related artists fetched over the network. order(), rank() and reason() read the
 * current taste and seen, so they reflect whichever build last finished.
 */
package app.ink.music

import java.io.File
import java.util.Random
import kotlin.math.min
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.firstOrNull
import org.json.JSONArray
import org.json.JSONObject

/**
 * Builds your taste and orders the home shelves and picks by it.
 */
object Fresh {
    val seen = Seen(File(Home.dir, "seen.json"))
    val ai = MadeByAi(File(Home.dir, "ai-artists.csv"))

    /** Your taste, rebuilt from what you've played and loved. */
    val taste = MutableStateFlow(Taste.of(emptyList()))

    /** Taste brought into ink from elsewhere (Last.fm, ListenBrainz, tuner likes). */
    val brought = MutableStateFlow<List<Brought>>(emptyList())

    /** Taste and bringing-in refresh off the UI thread. */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Time build() was last called, not when it finished, so opened() skips another rebuild for
     * ten minutes even while one is still running.
     */
    private var builtAt = 0L
    /**
     * Only the first opened() waits for the library to load and then builds.
     */
    private var first = true

    /** Counts visits: bumped when ink is opened after being away long enough. */
    val visit = MutableStateFlow(0)

    /** When ink was left before the current visit began. */
    val since = MutableStateFlow<Long?>(null)

    /** When ink was last left, kept on disk so it outlasts the process. */
    private val leftFile = File(Home.dir, "left-at")

    /** Artists marked "not for me". */
    private val refusedFile = File(Home.dir, "not-for-me.json")

    /** Records when ink was left, then saves what was seen. */
    fun away() {
        // A failed write is swallowed, so seen is still saved by left().
        runCatching { writeText(leftFile, System.currentTimeMillis().toString()) }
        left()
    }

    /** How long ink must be away for an opening to count as a new visit. */
    private const val NIGHT_MS = 20 * 60_000L

    /**
     * A visit counts only when the stored leaving time is over twenty minutes old and differs from
     * since. Left at T and opened at T+25 min bumps visit once, and reopening without calling
     * away() again finds since == left and doesn't bump.
     */
    fun opened() {
        val left = runCatching { readText(leftFile).trim().toLong() }.getOrNull()
        if (left != null) {
            if (System.currentTimeMillis() - left > NIGHT_MS && since.value != left) {
                since.value = left
                visit.value += 1
            }
        }
        // Visit counting above still runs when Local.on is set; only the taste rebuilding and
        // bringing-in below are skipped.
        if (Local.on) return
        if (first) {
            // Build once the library has loaded.
            first = false
            // Waits for the first non-empty library, so this build has the library artists.
            scope.launch {
                Library.songs.first { it.isNotEmpty() }
                build()
            }
        }
        val now = System.currentTimeMillis()
        // On the first opening builtAt is still 0, so a build runs at once as well as the one
        // queued above.
        if (now - builtAt > 10 * 60_000L) build()
        // Bring Last.fm artists into ink as your taste once a month, off the UI thread.
        LastFm.account.value?.let { a ->
            if ((LastFm.brought(Home.dir)?.at ?: 0L) < now - 30L * 86_400_000L)
                // With nothing brought in yet the time falls back to 0, so the first opening with
                // an account always brings in.
                bringIn(a.name)
        }
        // Likewise for ListenBrainz.
        ListenBrainz.account.value?.let { a ->
            if ((ListenBrainz.brought(Home.dir)?.at ?: 0L) < now - 30L * 86_400_000L)
                bringIn(a.user, brainz = true)
        }
    }

    /** Bring a Last.fm or ListenBrainz member's taste into ink's taste, rebuilding
     *  it when done. [done] runs on the main thread, with null if nothing was brought in. */
    fun bringIn(user: String, brainz: Boolean = false, done: (Brought?) -> Unit = {}) {
        // The rebuild and favorites update run only when something was brought in, but done always
        // runs, on Main.
        scope.launch {
            val b = if (brainz) ListenBrainz.bringIn(Home.dir, user)
            else LastFm.bringIn(Home.dir, user)
            if (b != null) {
                build()
                Discover.addFavorites()
            }
            withContext(Dispatchers.Main) { done(b) }
        }
    }

    /** Saves what has been seen. */
    fun left() {
        runCatching { seen.save() }
    }

    /** Rebuild your taste off the main thread: first from what you played, loved
     *  and kept, then again with the artists your top artists are like. */
    fun build() {
        // Set before launching, so calls in quick succession from opened() don't each rebuild.
        builtAt = System.currentTimeMillis()
        scope.launch {
            // refused() is read on each call, so a refusal saved between the two passes shows up
            // in the second.
            fun tasteOf(plays: List<Taste.Play>, skips: List<Taste.Play>, loved: List<String>,
                        kept: List<String>, brought: List<Brought>, related: Map<String, List<String>>) =
                Taste.of(plays, skips, loved, kept, related, refused(), brought = brought)

            val played = History.read()
            val plays = played.map { Taste.Play(it.artist, it.at, it.ms) }
            val tuned = Tuned(File(Home.dir, "tuned.json"))
            val skips = tuned.skips()
            val lib = Library.songs.value
            val loved = (lib.filter { it.id in Loved.ids.value } +
                    Loved.tube.value + TubeAccount.liked.value).map { it.artist }
            // Library artists prefer the album artist, so compilations and features count under
            // one name.
            val library = lib.map { it.albumArtist.ifBlank { it.artist } }.distinct()
            // Cleared of artists you have blocked.
            val shelved = listOfNotNull(LastFm.brought(Home.dir), ListenBrainz.brought(Home.dir), tuned.brought())
                .map { it.without(Blocked::artist) }
            brought.value = shelved
            // First the taste without related artists...
            val t0 = tasteOf(plays, skips, loved, library, shelved, emptyMap())
            // Published before the slow related-artist lookups, so consumers aren't kept waiting
            // on the network.
            taste.value = t0
            // ...then with them: who the artists you played are like.
            val fans = t0.top(12).map { bare ->
                val name = played.asReversed()
                    .firstOrNull { Taste.bare(it.artist.substringBefore(", ")) == bare }
                    ?.artist?.substringBefore(", ")
                    ?: shelved.firstNotNullOfOrNull { b ->
                        b.artists.keys.firstOrNull { Taste.bare(it) == bare } }
                    ?: bare
                // Each of the top twelve is looked up in parallel. The name used is the most
                // recent played spelling before ", ", else a matching brought-in key, else the
                // bare form itself.
                async {
                    // Waits up to four seconds for the first non-null artist; a timeout gives
                    // null, which becomes an empty list and is dropped below.
                    name to withTimeoutOrNull(4_000) { Artists.of(name).firstOrNull { it != null } }?.like
                        .orEmpty().map { it.name }
                }
            }.awaitAll().filter { it.second.isNotEmpty() }.toMap()
            // The second pass only runs if some artist had related artists; otherwise the first
            // taste stands.
            if (fans.isNotEmpty()) taste.value = tasteOf(plays, skips, loved, library, shelved, fans)
            System.err.println("ink taste: ${plays.size} listens, ${loved.size} loves, " +
                "${fans.size} artists' fans, ${shelved.sumOf { it.artists.size }} brought in; " +
                "nearest ${taste.value.top(5)}")
        }
    }

    /** The artists marked "not for me", handed to every rebuild. */
    internal fun refused(): List<String> = runCatching {
        // A missing or malformed file reads as no refusals.
        val a = JSONArray(readText(refusedFile)); (0 until a.length()).map { a.getString(it) }
    }.getOrElse { emptyList() }

    /** Hides the card, remembers the artist as refused and rebuilds the taste. */
    fun notForMe(artist: String, key: String) {
        // The card is hidden even if saving the refusal fails. In that case the rebuild below
        // won't see the artist.
        seen.hide(key)
        runCatching {
            // distinct keeps an artist refused twice listed once.
            Keep.write(refusedFile, JSONArray((refused() + artist).distinct()).toString())
        }
        build()
    }

    /** The seen key for a pick. */
    fun key(p: Curation.Pick): String = "pick:${Curation.key(p)}"

    /** Shelf keys in the given order, ranked to suit the hour, the day, and how
     *  each shelf has been opened. Lower scores come first. */
    fun order(keys: List<String>, now: Moment.Now = Moment.now()): List<String> {
        // Each shelf scores its position plus time-of-day boosts, use and a jitter of up to 1.5.
        // "newest" at index 2 on a Friday morning gets 2 − 8 − 9 = −15 before use and jitter.
        val boost = HashMap<String, Double>()
        fun add(id: String, d: Double) { boost[id] = (boost[id] ?: 0.0) + d }
        // Negative boosts move a shelf up; the late part pushes "fromYours" down by 3.
        when (now.part) {
            Moment.Part.MORNING -> { add("fromYours", -3.0); add("forYou", -3.0); add("newest", -8.0); add("episodes", -6.0) }
            Moment.Part.DAY -> { add("madeForYou", -2.0); add("mixes", -3.0); add("because", -3.0); add("newToYou", -4.0) }
            Moment.Part.EVENING -> { add("liveSets", -3.0); add("tubeMixes", -4.0); add("mixes", -4.0); add("yours", -5.0); add("because", -3.0) }
            Moment.Part.LATE -> { add("liveSets", -5.0); add("forgotten", -9.0); add("inkRadio", -7.0); add("nts", -6.0); add("fromYours", 3.0) }
        }
        // Friday and weekend boosts add on top of the part of the day.
        if (now.friday) { add("fromYours", -6.0); add("forYou", -5.0); add("newest", -9.0) }
        if (now.weekend) { add("liveSets", -2.0); add("yours", -5.0); add("forgotten", -4.0) }
        // Seeds the jitter, so the order holds steady within a day.
        val day = Moment.issue()
        val placed = keys.withIndex().associate { (i, key) ->
            val shelf = "shelf:$key"
            // Shelves are tracked in seen under a "shelf:" prefix, separate from pick keys.
            val opened = seen.tappedAt(shelf)
            // Shelves opened in the last two weeks move up by how often they were
            // opened; ones seen for a week or more without a tap move down.
            val use = if (opened > System.currentTimeMillis() - 14 * 86_400_000L)
                -min(seen.taps(shelf), 4) * 0.75
            else if (seen.days(shelf) >= 7 && seen.taps(shelf) == 0) 4.0 else 0.0
            // The jitter seed mixes the issue day with the key's hash, so the same shelf gets the
            // same jitter all day and a new one the next.
            key to (i + (boost[key] ?: 0.0) + use + Random(day * 7919L + key.hashCode()).nextDouble() * 1.5)
        }
        // Lower scores first. The original index is part of the score, so without boosts or use
        // shelves stay close to the given order.
        return keys.sortedBy { placed[it] }
    }

    /** Marks a shelf or pick as tapped. */
    fun tapped(key: String) {
        seen.tapped(key)
    }

    /** Today's choice for [kind], kept in issue.json. [choose] is handed up to thirty
     *  earlier choices, most recent first, and asked only once a day. */
    @Synchronized
    fun ofTheDay(kind: String, choose: (List<String>) -> String?): String? {
        // @Synchronized keeps two callers from both asking choose and overwriting each other's
        // choice.
        val file = File(Home.dir, "issue.json")
        val day = Moment.issue()
        val now = runCatching { JSONObject(readText(file)) }.getOrNull()
        val past = now?.optJSONObject("past") ?: JSONObject()
        // A file from an earlier issue day is replaced by a fresh object, but its past lists are
        // carried over.
        val out = if (now != null && now.optInt("issue") == day) now
            else JSONObject().put("issue", day).put("past", past)
        val id = out.optString(kind)
        // A choice already stored today is returned without calling choose.
        if (id.isNotEmpty()) return id
        val asked = past.optJSONArray(kind)?.let { a ->
            (0 until a.length()).map { a.getString(it) }
        } ?: emptyList()
        // When choose gives null nothing is written, so it will be asked again on the next call.
        val got = choose(asked) ?: return null
        // Most recent first, thirty at most.
        val fresh = (listOf(got) + asked.filter { it != got }).take(30)
        past.put(kind, JSONArray(fresh))
        // A failed write still returns the choice, but the next call will ask again.
        runCatching { Home.write(file, out.put(kind, got).put("past", past).toString()) }
        return got
    }

    /** How many sources picked it, between 0.2 and 1. */
    private fun picked(s: Picks.Shown): Double = (s.by.size / 4.0).coerceIn(0.2, 1.0)

    /** How new the pick is, fading to zero over thirty days; 0.5 when undated. */
    private fun fresh(s: Picks.Shown): Double = if (s.pick.at <= 0) 0.5
        else (1 - (System.currentTimeMillis() - s.pick.at) / (30.0 * 86_400_000L)).coerceIn(0.0, 1.0)

    /** Picks without duplicates, ordered by taste, sources, newness and what has been seen. */
    fun rank(list: List<Picks.Shown>, t: Taste = taste.value): List<ForYou.Placed<Picks.Shown>> =
        ForYou.order(
            list.distinctBy { Curation.key(it.pick) },
            { t.of(it.pick.artist) }, ::picked, ::fresh,
            { seen.fresh(key(it.pick)) }, Moment.issue().toLong(), t.appetite)

    /** Why a pick is shown, for its label. */
    fun reason(s: Picks.Shown, stretch: Boolean, t: Taste = taste.value): String? =
        if (stretch) "a stretch" else when (val w = t.why(s.pick.artist)) {
            // A stretch label wins over any taste reason. Why cases not matched below give no
            // label.
            Taste.Why.Loved -> "you love them"
            is Taste.Why.Like -> "if you like ${w.of.lowercase()}"
            is Taste.Why.Brought -> if (w.from == "tuner") "you liked them on tuner" else "from your ${w.from}"
            else -> null
        }
}
