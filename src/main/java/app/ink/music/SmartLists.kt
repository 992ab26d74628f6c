/*
 * Turns plain sentences into playlists for any song type: each song is read only through a Facts
 * adapter, every rule in a list must hold, and pick then drops duplicates, orders and caps the
 * result. said renders a list's rules back as one line, and save/load carry lists to and from JSON
 * text, with enum names as the keys that load reads back.
 */
package app.ink.music

import kotlin.random.Random
import org.json.JSONArray
import org.json.JSONObject

/**
 * makes you a playlist without making you write a rule.
 *
 * the phone already knows a few things about everything you own: how fast it is,
 * how long it is, and whether you love it.
 * so a list is a sentence you can read: *fast and loved*.
 *
 * pure. this file doesn't know what a song looks like.
 */
object SmartLists {

    /** what you can say about a song, as far as this app can actually know it */
    enum class Kind(val word: String, val choices: List<String>) {
        LOVED("loved", listOf("loved", "not loved")),
        TEMPO("tempo", listOf("slow", "medium", "fast")),
        PLAYED("played", listOf("never", "a few times", "a lot")),
        LAST("last played", listOf("this week", "not in a month", "not in six months")),
        ADDED("added", listOf("this month", "this year")),
        /**
         * no fixed choices here: the chosen word goes straight to Facts.genre, so the adapter
         * decides what matches.
         */
        GENRE("genre", emptyList()),
        FROM("from", listOf("this phone", "your server", "youtube", "kept offline")),
        LENGTH("length", listOf("short", "long")),
    }

    enum class Order(val word: String) { SHUFFLED("shuffled"), MOST("most played"), NEWEST("newest in"), SLOWEST("slowest first") }

    data class SmartList(
        val id: String,
        val name: String,
        /** ANDed. empty means everything, which is also a playlist, and not a bad one. */
        val rules: Map<Kind, String>,
        val order: Order = Order.SHUFFLED,
        /** 0 is all of it */
        val most: Int = 50,
    )

    /** whatever a song is built of. */
    interface Facts<S> {
        fun id(s: S): String
        fun loved(s: S): Boolean
        fun plays(s: S): Int
        fun last(s: S): Long
        fun added(s: S): Long
        fun bpm(s: S): Double      // 0 = never measured
        fun length(s: S): Long
        fun from(s: S): String     // "this phone", "your server", "youtube"
        fun kept(s: S): Boolean
        fun genre(s: S, g: String): Boolean
    }

    /** doubling and halving. a tempo is a heartbeat, and nobody means "two times mine" when they say fast. */
    internal fun fold(bpm: Double): Double {
        // e.g. 60 becomes 120, 200 becomes 100 and 170 becomes 85, so every result lands in 85 up
        // to just under 170.
        var b = bpm
        while (b < 85) b *= 2
        while (b >= 170) b /= 2
        return b
    }

    fun <S> meets(s: S, kind: Kind, choice: String, f: Facts<S>, now: Long): Boolean = when (kind) {
        Kind.LOVED -> f.loved(s) == (choice == "loved")
        // an unmeasured bpm of 0 fails every tempo. slow is under 100, medium is 100 to 125
        // inclusive, fast is over 125, and 240 bpm folds to 120, which is medium.
        Kind.TEMPO -> f.bpm(s).takeIf { it > 0 }?.let { b ->
            val b2 = fold(b)
            when (choice) { "slow" -> b2 < 100; "medium" -> b2 in 100.0..125.0; else -> b2 > 125 }
        } ?: false
        Kind.PLAYED -> f.plays(s).let { n ->
            when (choice) { "never" -> n == 0; "a few times" -> n in 1..4; else -> n >= 5 }
        }
        // a last time of 0 never matches any choice. any word other than the first two is treated
        // as six months.
        Kind.LAST -> f.last(s).let { l ->
            when (choice) { "this week" -> l > 0 && now - l < 7 * DAY; "not in a month" -> l > 0 && now - l > 30 * DAY; else -> l > 0 && now - l > 182 * DAY }
        }
        // only "this month" gets 31 days, and any other word gets 365. an added time of 0 never
        // matches.
        Kind.ADDED -> f.added(s).let { a -> a > 0 && now - a < (if (choice == "this month") 31 else 365) * DAY }
        Kind.GENRE -> f.genre(s, choice)
        // "kept offline" asks kept instead of the source, and a song from "this computer" also
        // counts as "this phone".
        Kind.FROM -> if (choice == "kept offline") f.kept(s) else f.from(s) == choice || (choice == "this phone" && f.from(s) == "this computer")
        // lengths are milliseconds: short is under 180000, long is over 360000, so a 4 minute song
        // is neither, and 0 is never either.
        Kind.LENGTH -> f.length(s).let { l -> l > 0 && (if (choice == "short") l < 3 * 60_000L else l > 6 * 60_000L) }
    }

    /** the songs that meet every rule, each once, in the list's order, at most `most` of them. */
    fun <S> pick(pool: List<S>, list: SmartList, f: Facts<S>, now: Long): List<S> {
        // with no rules, all() is true for every song, so the whole pool passes, and the first
        // copy of each id is the one kept.
        val hits = pool.filter { s -> list.rules.all { (k, c) -> meets(s, k, c, f, now) } }
            .distinctBy(f::id)
        val ordered = when (list.order) {
            // seeded by the list and the day, so the order holds for the day instead of changing on every tap.
            Order.SHUFFLED -> hits.shuffled(Random(list.id.hashCode().toLong() * 31 + now / DAY))
            Order.MOST -> hits.sortedByDescending(f::plays)
            Order.NEWEST -> hits.sortedByDescending(f::added)
            // unmeasured songs sort last, and songs with the same folded tempo keep their pool
            // order.
            Order.SLOWEST -> hits.sortedBy { f.bpm(it).takeIf { b -> b > 0 }?.let(::fold) ?: Double.MAX_VALUE }
        }
        // a most of 0 or less returns every hit.
        return if (list.most > 0) ordered.take(list.most) else ordered
    }

    /** the rules as one line, in the order of their kinds. */
    fun said(list: SmartList): String =
        list.rules.entries.sortedBy { it.key.ordinal }.joinToString(" · ") { it.value }

    /** one day in milliseconds */
    private const val DAY = 86_400_000L

    /** the lists nobody has to build. */
    val STARTERS = listOf(
        SmartList("", "fast and loved", mapOf(Kind.LOVED to "loved", Kind.TEMPO to "fast")),
        SmartList("", "slow and loved", mapOf(Kind.LOVED to "loved", Kind.TEMPO to "slow")),
        SmartList("", "forgotten favorites", mapOf(Kind.PLAYED to "a lot", Kind.LAST to "not in six months"), Order.MOST),
        SmartList("", "never played", mapOf(Kind.PLAYED to "never")),
        SmartList("", "new in", mapOf(Kind.ADDED to "this month"), Order.NEWEST),
        SmartList("", "long ones", mapOf(Kind.LENGTH to "long")),
    )

    // --- lists are stored as JSON text. ---

    fun save(lists: List<SmartList>): String = JSONArray().apply {
        // rule keys and order are written as enum names rather than words, because load reads them
        // back with valueOf.
        for (l in lists) put(JSONObject()
            .put("id", l.id).put("name", l.name).put("order", l.order.name).put("most", l.most)
            .put("rules", JSONObject().apply { for ((k, v) in l.rules) put(k.name, v) }))
    }.toString()

    /**
     * any parse failure, including a missing id or name in any entry, gives an empty list for the
     * whole text. an unknown order falls back to SHUFFLED and a missing most to 50.
     */
    fun load(text: String): List<SmartList> = runCatching {
        val a = JSONArray(text)
        (0 until a.length()).map { a.getJSONObject(it) }.map { o ->
            val r = o.optJSONObject("rules")
            SmartList(
                id = o.getString("id"),
                name = o.getString("name"),
                order = runCatching { Order.valueOf(o.optString("order")) }.getOrDefault(Order.SHUFFLED),
                most = o.optInt("most", 50),
                // a kind we no longer know is a rule we can't keep. drop it, don't crash.
                rules = r?.keys()?.asSequence()
                    ?.mapNotNull { k -> runCatching { Kind.valueOf(k) to r.getString(k) }.getOrNull() }
                    ?.toMap() ?: emptyMap(),
            )
        }
    }.getOrDefault(emptyList())
}
