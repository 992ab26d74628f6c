/*
 * Reads recent uploads from a fixed channel list through TubeVideos.uploads, keeps those that look
 * like full DJ sets and takes a DJ name from each title. read is the entry point, while turns and
 * dj are pure helpers it calls. Deep pulls read DEEP_PAGES pages per channel and keep more sets
 * per channel than the one-page pull does.
 */
package app.ink.music

import kotlin.random.Random

/**
 * Live DJ sets, read from the uploads of a few YouTube channels that post full shows.
 *
 * The channels' lists are interleaved so that one channel's sets don't run back to back.
 */
object DjSets {

    /**
     * The name is copied into every Set and is what turns compares to keep a channel from
     * following itself.
     */
    data class Channel(val id: String, val name: String)

    /** Channels the sets are read from. */
    val CHANNELS = listOf(
        Channel("UCKKezBu7Y4onrE3E-xaVpfw", "humano studios"),
        Channel("UCmfF7JZv26UUKyRedViGIlw", "hör berlin"),
        Channel("UCJOtExbMu0RqIdiE4nMUPxQ", "the lot radio"),
        Channel("UCGBpxWJr9FNOcFYA5GkKrMg", "boiler room"),
        Channel("UCal_TyiLk79vN9-OzEzUM6A", "kiosk radio"),
    )

    /**
     * days is what read sorts ascending as freshest first; seconds of 0 is treated as an unknown
     * length.
     */
    data class Set(val id: String, val dj: String, val channel: String, val days: Int, val seconds: Int)

    /** Upload pages read per channel on a deep pull. */
    const val DEEP_PAGES = 6

    const val KEPT = 800

    /** One week, in milliseconds. */
    const val DEEP_EVERY = 604_800_000L

    /**
     * Sets from every channel, freshest first within each channel, interleaved by [turns].
     */
    fun read(day: Long = 0L, deep: Boolean = false): List<Set> {
        // The two filters keep uploads of 1200 seconds or more, and keep uploads of unknown length
        // only when looksLikeASet matches. Sets with a blank DJ are dropped, and empty channel
        // lists are removed because turns calls first() on every pool.
        val each = CHANNELS
            .map { ch ->
                TubeVideos.uploads(ch.id, if (deep) DEEP_PAGES else 1)
                    .filter { it.seconds == 0 || it.seconds >= 20 * 60 } // skip anything under 20 min; unknown length is kept
                    .filter { it.seconds >= 20 * 60 || looksLikeASet(it.title) } // short or unknown → keep only if the title reads like a set
                    .sortedBy { it.days }
                    .take(if (deep) 150 else 30)
                    .map { Set(it.id, dj(it.title), ch.name, it.days, it.seconds) }
                    .filter { it.dj.isNotBlank() }
            }
            .filter { it.isNotEmpty() }
        // The same day value always gives the same merged order.
        return turns(each, day)
    }

    /**
     * The match ignores case, is Unicode-aware, and looks for set phrases or channel tags in the
     * title.
     */
    private fun looksLikeASet(t: String) =
        Regex("(?iu)(dj set|live set|session|@thelotradio|\\| hör|\\| hoer|boiler room)").containsMatchIn(t)

    /** Merges the channels' lists into one, in an order seeded by [day], taking one set per channel
     *  per pass and skipping a channel that would follow itself while others remain. */
    fun turns(each: List<List<Set>>, day: Long): List<Set> {
        // Random(day) fixes the channel order for a day, and mutable copies let sets be removed
        // without touching the input lists.
        val pools = each.shuffled(Random(day)).map { it.toMutableList() }.toMutableList()
        val out = ArrayList<Set>()
        // Each outer pass walks the remaining pools once, taking at most one set from each.
        while (pools.isNotEmpty()) {
            val it = pools.iterator()
            while (it.hasNext()) {
                val p = it.next()
                // A pool is skipped only while another remains. For example, with A holding two
                // sets and B one, the order is A, B, then A again once A is the only pool left.
                if (out.lastOrNull()?.channel == p.first().channel && pools.size > 1) continue
                out.add(p.removeAt(0))
                // An emptied pool is removed through the iterator so that the walk can continue.
                if (p.isEmpty()) it.remove()
            }
        }
        return out
    }

    /** Pull the DJ out of a title: "… with (DJ) X" for bracketed or session titles, else the part before the show/site tail. */
    fun dj(title: String): String {
        // A few HTML entities are decoded first so that the patterns and markers match plain text.
        val t = title.replace("&amp;", "&").replace("&#39;", "'").replace("&quot;", "\"").trim()
        // The "with" capture is used only for bracketed or session titles, so "Session with DJ
        // Foo" gives "Foo".
        Regex("""(?i)\bwith\s+(?:dj\s+)?(.+)$""").find(t)?.let { m ->
            if (t.contains("[") || t.lowercase().contains("session")) return m.groupValues[1].trim()
        }
        // strip the show/site tail; the DJ is the first chunk
        val cut = listOf(" | HÖR", " | HOR", " @TheLotRadio", " @ The Lot Radio", " at Boiler Room", " | Boiler Room",
            " | Humano", " @ Kiosk Radio", " @ ").mapNotNull { s -> t.indexOf(s, ignoreCase = true).takeIf { it > 0 } }.minOrNull()
        // The earliest tail marker wins, and one at index 0 is ignored. For example, "Foo | HÖR"
        // cuts at 3, which gives "Foo".
        val head = if (cut != null) t.substring(0, cut) else t
        // Leftover separators at either end are trimmed, and a title with no marker is returned
        // whole.
        return head.trim().trim('|', '-', '–', ' ')
    }
}
