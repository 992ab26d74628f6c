/*
 * Turns a history of listens into up to nine tray tiles. Each listen is weighted by how close its
 * hour and weekday/weekend type are to now, and by its age. Listens are then grouped into song,
 * record, playlist and artist candidates, which are ranked by total weight. pick places pins first
 * and fills the remaining slots from that ranking, applying hidden keys and artist limits. said
 * labels the tuned time, and json and read round-trip the pins and hidden keys that pick takes.
 */
package app.ink.music

import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.ln

/** Dialed In: nine tray tiles chosen from what you played at this hour, on
 *  this kind of day, lately. Slots can be pinned. */
object DialedIn {
    const val SLOTS = 9

    /** One thing you listened to. Listens with an empty [id] are skipped.
     *  [list] names the playlist it was played from; such listens count
     *  toward that list rather than toward their record. */
    data class Listen(val at: Long, val id: String, val artist: String,
                      val record: String, val minute: Int, val list: String = "",
                      val listName: String = "")

    /** [word] is the readable name of the kind. */
    enum class Kind(val word: String) { SONG("song"), RECORD("record"), ARTIST("artist"), LIST("playlist") }

    data class Slot(val n: Int, val key: String, val kind: Kind,
                    val song: String, val artist: String, val record: String,
                    val pinned: Boolean)

    /** [song] is the song shown on the pinned tile. */
    data class Pin(val n: Int, val key: String, val kind: Kind,
                   val song: String, val artist: String, val record: String)

    /** Hour closeness times weekday/weekend match, plus a 0.04 floor, decayed
     *  by the listen's age with a 60-day half-life. */
    fun weight(l: Listen, now: Int, nowMs: Long): Double {
        /**
         * Hour of the day from a minute-of-week value; for example, day 2 at 08:30 is minute 3390,
         * which gives h = 8.
         */
        val h = (now % 1440) / 60
        val lh = (l.minute % 1440) / 60
        /**
         * Hour distance wraps around midnight: a listen at 23 against now at 1 gives min(22, 2) =
         * 2, so near = 0.25.
         */
        val d = minOf(abs(lh - h), 24 - abs(lh - h))
        val near = when (d) { 0 -> 1.0; 1 -> 0.6; 2 -> 0.25; else -> 0.0 }
        /**
         * Day index 5 or 6 (saturday and sunday in said) counts as the weekend; a weekday listen
         * heard at the weekend, or the reverse, keeps 0.4 of its weight.
         */
        val dayWeight = if ((l.minute / 1440 >= 5) == (now / 1440 >= 5)) 1.0 else 0.4
        /**
         * Listens stamped in the future are clamped to age zero. A 60-day-old listen at the same
         * hour and day type scores (1 + 0.04) × 0.5 = 0.52.
         */
        val days = (nowMs - l.at).coerceAtLeast(0L).toDouble() / 86_400_000.0
        return (near * dayWeight + 0.04) * exp(-days * ln(2.0) / 60.0)
    }

    /**
     * Only the first credited artist counts: "Ann, Bob" gives "a:ann". The same key names ARTIST
     * tiles, so a hidden "a:" key hides every non-list tile by that artist.
     */
    private fun artistKey(a: String): String = "a:" + a.substringBefore(", ").trim().lowercase()

    /** Spread a ranked candidate list over the nine slots: pins hold fixed,
     *  hidden never return, no unpinned artist owns two tiles, and no more
     *  than three artist-only tiles crowd out releases. */
    fun pick(listens: List<Listen>, now: Int, nowMs: Long,
             pins: List<Pin>, hidden: Set<String>): List<Slot> {
        class Group(val key: String, var kind: Kind, val artist: String, val record: String) {
            var score = 0.0
            val songs = HashMap<String, Double>() // song id to this group's own weight
            /**
             * Highest-weighted song id in the group, or empty when it has none.
             */
            fun top(): String = songs.maxByOrNull { it.value }?.key ?: ""
        }
        // A song heard through a list counts toward that list only; only lists
        // you heard two songs from may own a list tile.
        val lists = HashMap<String, Group>()
        // Remembers the artist of each list song, because list groups store the list name in their
        // artist field.
        val artistOf = HashMap<String, String>()
        for (l in listens) {
            // First pass: only listens played from a list.
            if (l.id.isEmpty() || l.list.isEmpty()) continue
            val g = lists.getOrPut("l:" + l.list) { Group("l:" + l.list, Kind.LIST, l.listName.ifEmpty { l.list }, l.list) }
            // Each listen adds its weight to the group total and to that song's own total.
            val w = weight(l, now, nowMs); g.score += w; g.songs[l.id] = (g.songs[l.id] ?: 0.0) + w
            artistOf[l.id] = l.artist
        }
        val records = HashMap<String, Group>()
        for (l in listens) {
            if (l.id.isEmpty() || l.list.isNotEmpty()) continue
            // A listen is a single when its record is empty, equals its id, or is "y" plus the id
            // without a leading "y"; for example, id "y7" or "7" with record "y7".
            val single = l.record.isEmpty() || l.record == l.id || l.record == "y" + l.id.removePrefix("y")
            val key = if (single) "s:" + l.id else "r:" + l.record
            val g = records.getOrPut(key) { Group(key, if (single) Kind.SONG else Kind.RECORD, l.artist, if (single) "" else l.record) }
            val w = weight(l, now, nowMs); g.score += w; g.songs[l.id] = (g.songs[l.id] ?: 0.0) + w
        }
        // One song from a cover is a song tile; two or more make the record.
        // A list with only one song heard becomes that song.
        val parts = records.values.map { g ->
            if (g.kind != Kind.RECORD || g.songs.size >= 2) g
            else Group("s:" + g.top(), Kind.SONG, g.artist, g.record).also { it.score = g.score; it.songs.putAll(g.songs) }
        }
        // A list with one distinct song is rekeyed as that song's tile, with no record.
        val heardLists = lists.values.map { g ->
            if (g.songs.size >= 2) g
            else Group("s:" + g.top(), Kind.SONG, artistOf[g.top()] ?: "", "").also { it.score = g.score; it.songs.putAll(g.songs) }
        }
        // An artist with three or more tiles, at least two of them records,
        // also gets an ARTIST tile covering all of their songs.
        val flat = (parts + heardLists.filter { it.kind == Kind.SONG }).groupBy { artistKey(it.artist) }.entries.flatMap { (key, theirs) ->
            val releases = theirs.count { it.kind == Kind.RECORD }
            // Requires at least two RECORD groups among at least three groups for the same artist
            // key.
            val spread = releases >= 2
            if (theirs.size < 3 || !spread) theirs
            else theirs + Group(key, Kind.ARTIST, theirs.first().artist.substringBefore(", ").trim(), "")
                .also { it.score = theirs.sumOf { t -> t.score } * 0.7 // keeps their releases beatable above
                    for (t in theirs) for ((id, w) in t.songs) it.songs[id] = (it.songs[id] ?: 0.0) + w }
        }
        // Lists that stayed lists compete with everything else by score.
        val candidates = (flat + heardLists.filter { it.kind == Kind.LIST })
            .sortedByDescending { it.score }

        // Pins numbered outside 1..9 are dropped; if two pins share a number, associateBy keeps
        // the later one.
        val pinned = pins.filter { it.n in 1..SLOTS }.associateBy { it.n }
        val taken = pinned.values.map { it.key }.toSet()
        // Pinned tiles claim their artists, so no free tile may repeat them.
        val usedArtists = pinned.values.map { artistKey(it.artist) }.toMutableSet()
        // Candidates stay in score order. Anything pinned, hidden by key, or (for non-lists)
        // hidden by artist is dropped, as is anything with a zero score.
        val free = ArrayDeque(candidates.filter {
            it.key !in taken && it.key !in hidden && (it.kind == Kind.LIST || artistKey(it.artist) !in hidden) && it.score > 0.0
        })

        val out = ArrayList<Slot>()
        // Pinned artist tiles count toward the cap of three.
        var artists = pinned.values.count { it.kind == Kind.ARTIST }
        for (n in 1..SLOTS) {
            val pin = pinned[n]
            if (pin != null) {
                out.add(Slot(n, pin.key, pin.kind, pin.song, pin.artist, pin.record, true)); continue
            }
            // Tiles other than lists keep one artist to one tile; no more than
            // three artist tiles in total.
            while (free.isNotEmpty()) {
                val g = free.removeFirst()
                // This check runs before the artist claim, so an ARTIST group refused by the cap
                // does not block that artist's other tiles.
                if (g.kind == Kind.ARTIST && artists >= 3) continue
                // The set's add returns false when the artist already owns a tile; lists skip this
                // rule.
                if (g.kind != Kind.LIST && !usedArtists.add(artistKey(g.artist))) continue
                if (g.kind == Kind.ARTIST) artists++
                out.add(Slot(n, g.key, g.kind, g.top(), g.artist, g.record, false))
                break
            }
        }
        return out
    }

    /** Names the day and the part of the day the tray is tuned to. */
    fun said(now: Int): String {
        // Day 0 of the minute-of-week value is monday.
        val day = listOf("monday", "tuesday", "wednesday", "thursday",
            "friday", "saturday", "sunday")[(now / 1440) % 7]
        val h = (now % 1440) / 60
        // Hours 22 through 4 fall to night.
        val part = if (h in 5..11) "morning" else if (h in 12..16) "afternoon"
        else if (h in 17..21) "evening" else "night"
        return "$day $part, what you play now"
    }

    /**
     * The kind is stored by enum name, which read matches exactly.
     */
    fun json(pins: List<Pin>, hidden: Set<String>): String = org.json.JSONObject()
        .put("pins", org.json.JSONArray(pins.map {
            org.json.JSONObject().put("n", it.n).put("key", it.key)
                .put("kind", it.kind.name).put("song", it.song)
                .put("artist", it.artist).put("record", it.record)
        }))
        .put("hidden", org.json.JSONArray(hidden.toList())).toString()

    /** Parses saved pins and hidden keys; junk or missing text is an empty board. */
    fun read(text: String?): Pair<List<Pin>, Set<String>> = runCatching {
        // Null text gives an empty board without parsing.
        if (text == null) return@runCatching emptyList<Pin>() to emptySet()
        val o = org.json.JSONObject(text)
        val pa = o.optJSONArray("pins")
        // Entries that are not objects are skipped.
        val pins = (0 until (pa?.length() ?: 0)).mapNotNull { i ->
            val p = pa!!.optJSONObject(i) ?: return@mapNotNull null
            Pin(p.optInt("n"), p.optString("key"),
                Kind.entries.firstOrNull { it.name == p.optString("kind") } ?: Kind.SONG,
                p.optString("song"), p.optString("artist"), p.optString("record"))
        }
        val ha = o.optJSONArray("hidden")
        // Uses optString, so non-string entries are read as text rather than rejected.
        val hidden = (0 until (ha?.length() ?: 0)).map { ha!!.optString(it) }.toSet()
        pins to hidden
    }.getOrDefault(emptyList<Pin>() to emptySet())
}
