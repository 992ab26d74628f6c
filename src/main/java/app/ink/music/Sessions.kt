/*
 * Turns recent uploads from a fixed set of channels into performance entries, each with an artist
 * and a performance. read fetches uploads through TubeVideos.uploads for every channel. It passes
 * each title to parse, which drops promotional clips and clips that are too short, strips channel
 * branding and splits the rest into artist and performance. read then interleaves the results
 * across channels in a day-seeded order. All regexes and the channel list are read-only, so calls
 * share no mutable state.
 */
package app.ink.music

import kotlin.random.Random

/**
 * Live sessions from a fixed list of YouTube channels, parsed from upload titles into
 * artist and performance.
 */
object Sessions {

    /**
     * The artist and the performance come from parse. says is copied from the channel, and days
     * and seconds pass through from the upload unchanged.
     */
    data class Session(
        val id: String, val artist: String, val what: String,
        val says: String, val days: Int, val seconds: Int,
    )

    /**
     * parse compares name against "tiny desk" and "triple j", so renaming those entries changes
     * how their titles are parsed.
     */
    data class Channel(val id: String, val name: String, val says: String)

    /**
     * The shuffle in read works on this list's order, so a given day gives the same channel order
     * only while this list keeps its order.
     */
    val CHANNELS = listOf(
        Channel("UC3I2GFN_F8WudD_2jUZbojA", "kexp", "live on kexp"),
        Channel("UC4eYXhJI4-7wSWc8UNRwD4A", "tiny desk", "a tiny desk concert"),
        Channel("UC2Qw1dzXDBAZPwS7zm37g8g", "colors", "a colors show"),
        Channel("UCWjmAUHmajb1-eo5WKk_22A", "audiotree", "live on audiotree"),
        Channel("UCFAKGci5lneha2x4XMbzYrQ", "la blogothèque", "a take away show"),
        Channel("UC_PscE_7n8SiMspieMGMK_A", "paste", "a paste session"),
        Channel("UCwfYU2M8TBAus0TIaNtjxlQ", "jam in the van", "jam in the van"),
        Channel("UCAKcSON6PSG_JkTbXh2WdIg", "the current", "live at the current"),
        Channel("UCCpd6qvE03uwMqoHwMfulSg", "wfuv", "live at wfuv"),
        Channel("UC-7BJPPk_oQGTED1XQA_DTw", "vevo dscvr", "vevo dscvr"),
        Channel("UCd2KNtfphz8HvYzM4pwtHmg", "triple j", "like a version"),
    )

    // Titles that mark promotion rather than a performance.
    private val NOT = Regex(
        "(?i)\\b(interview|trailer|teaser|class introductions?|introducing|" +
            "behind|wins|award|podcast|episode|announce|q&a|reacts?|in conversation|" +
            "talks?|story behind|preview)\\b")

    // Titles that name a whole performance; such a session is labelled "full session".
    private val FULL =
        Regex("(?i)\\b(full (performance|session|set|concert)|tiny desk concert)\\b")

    /**
     * These are applied in order, each removing its match, and the ones anchored with $ cut
     * everything to the end of the title.
     */
    private val DRESS = listOf(
        Regex("(?i)\\s*\\((live (on|at|in|for) [^)]*)\\)"),
        Regex("(?i)\\s*\\|\\s*a colors (show|encore)"),
        Regex("(?i)\\s*\\|\\s*audiotree live.*\$"),
        Regex("(?i)\\s+on audiotree live.*\$"),
        Regex("(?i)\\s*\\|\\s*paste\\s*\$"),
        Regex("(?i)\\s*\\|\\s*vevo dscvr.*\$"),
        Regex("(?i)\\s*\\|\\s*jam in the van.*\$"),
        Regex("(?i)\\s*\\|\\s*(a take away show|live session).*\$"),
        Regex("(?i)\\s*for like a version.*\$"),
    )

    /** Sessions from every channel, interleaved one channel at a time.
     *  [day] seeds the channel order; [deep] asks [TubeVideos.uploads] for 4 instead of 1. */
    fun read(day: Long = 0, deep: Boolean = false): List<Session> {
        // Each channel's sessions are sorted by days ascending, and empty lists are dropped before
        // the shuffle so no queue starts empty.
        val byChannel = CHANNELS.map { ch ->
            TubeVideos.uploads(ch.id, 1.let { if (deep) 4 else it })
                .mapNotNull { u -> parse(u.title, ch, u.id, u.days, u.seconds) }
                .sortedBy { it.days }
        }.filter { it.isNotEmpty() }.shuffled(Random(day))
        // Round-robin: one session from each channel per pass until all are used up.
        val queues = byChannel.map { it.toMutableList() }.toMutableList()
        val out = ArrayList<Session>()
        // For example, queues [a1, a2] and [b1] yield a1, b1, a2, and the loop ends once every
        // queue has been removed.
        while (queues.isNotEmpty()) {
            val it = queues.iterator()
            while (it.hasNext()) {
                val q = it.next()
                out += q.removeAt(0)
                // The queue is removed through the iterator so the list is not changed during
                // iteration.
                if (q.isEmpty()) it.remove()
            }
        }
        return out
    }

    /**
     * Returns null when the upload should not be listed.
     */
    fun parse(title: String, ch: Channel, id: String, days: Int, seconds: Int): Session? {
        val t = title.replace("&amp;", "&").replace("&#39;", "'").replace("&quot;", "\"").trim()
        // A length of 0 passes this check, so uploads with an unknown length are kept, while
        // anything from 1 to 89 seconds is dropped.
        if (seconds in 1..89 || NOT.containsMatchIn(t)) return null
        // A run of 720 seconds or more, which is 12 minutes, counts as a full session even without
        // a matching title.
        val full = FULL.containsMatchIn(t) || seconds >= 720
        // Tiny desk titles lead with the artist before a colon.
        if (ch.name == "tiny desk") {
            if (!t.contains("tiny desk", true)) return null
            val who = t.substringBefore(":").trim()
            return if (who.isNotEmpty() && who.length <= 60)
                Session(id, who, "tiny desk concert", ch.says, days, seconds) else null
        }
        // Only triple j's live performances count.
        if (ch.name == "triple j" && !Regex("(?i)like a version|live for triple j|live at")
                .containsMatchIn(t)) return null
        // A leading "… Sessions: " prefix is dropped.
        val body = if (Regex("(?i)^[^:]*sessions?:\\s").containsMatchIn(t)) t.substringAfter(":").trim() else t
        // Strip channel branding and "full …" labels, then stray separators.
        var rest = body
        // For example, "Artist - Song (Live on KEXP)" becomes "Artist - Song".
        DRESS.forEach { rest = it.replace(rest, "") }
        rest = FULL.replace(rest, "").trim()
        rest = rest.trim('-', '–', '—', '|', ':', ' ')
        // "A covers B" wins; otherwise the first two dash- or bar-separated parts are
        // the artist and the performance.
        var (who, what) = Regex("(?i)^(.+?)\\s+covers?\\s+(.+)$").find(rest)?.let {
            // The lazy group stops at the first "cover", so "X covers Y" gives the artist "X" and
            // the performance "covering Y".
            it.groupValues[1] to "covering " + it.groupValues[2]
        } ?: (rest.split(Regex("\\s+[-–—|]\\s+")).map { it.trim().trim('\'', '"', '\u2018', '\u2019', '\u201C', '\u201D') }
            .filter { it.isNotEmpty() }.let { (it.getOrNull(0) ?: "") to (it.getOrNull(1) ?: "") })
        // Titles with no artist, or with an artist over 60 characters, are rejected.
        if (who.isBlank() || who.length > 60) return null
        // A series name is not a performance title.
        val series = Regex("(?i)\\b(the sounds of|sessions?|series)\\b").containsMatchIn(what)
        return Session(id, who.trim(),
            if (full || series || what.isBlank()) "full session" else what.trim(),
            ch.says, days, seconds)
    }
}
