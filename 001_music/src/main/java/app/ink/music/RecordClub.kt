/*
 * Remembers one club record per week in a small JSON file and answers how many of its tracks were
 * played since it was drawn. `of` first looks for the week's kept key among the shown records and
 * otherwise scores the eligible records and writes the winner's key with a draw time. `heard`
 * reads that draw time back for the same week and counts matching titles in `History`. Both read
 * the file anew on every call.
 */
package app.ink.music

import java.io.File
import org.json.JSONObject

/**
 * The record club: once a week a record by a name you don't already have in
 * the library is picked from the shown records and kept for the whole week.
 *
 * Only a record pick (`Shown.pick.record`) can be a club record. The picks are
 * kept in a small file by week, so a later call in the same week returns the
 * same record and recent weeks' records are not drawn again.
 */
object RecordClub {
    private val file get() = File(Home.dir, "record-club.json")

    /**
     * A missing or unreadable file gives an empty object, so a first run simply draws fresh.
     */
    private fun kept(): JSONObject =
        runCatching { JSONObject(file.readText()) }.getOrDefault(JSONObject())

    /** `now`'s week number, with weeks starting on a Monday (UTC). */
    fun week(now: Long = System.currentTimeMillis()): Long = (now / 86400000L + 3) / 7

    /**
     * This week's club record: the one kept for this week if it is still among
     * [records], otherwise a fresh draw, which is remembered for the week.
     * A fresh draw skips today's pick, the records of the last nine weeks and
     * artists already in the library.
     */
    fun of(records: List<Picks.Shown>, today: Picks.Shown?): Picks.Shown? {
        val kept = kept()
        val week = week()
        // A week with no kept key gives null here.
        val held = kept.optString("w$week").ifEmpty { null }
        // Keys are compared through `Curation.key`, so a kept record that is no longer shown falls
        // through to a fresh draw, and that draw replaces the week's entry.
        val keptPick = records.firstOrNull { Curation.key(it.pick) == held }
        if (keptPick != null) return keptPick
        // a week that already has a record but nothing to show gets no pick
        if (held != null && records.isEmpty()) return null

        val taste = Fresh.taste.value
        val mine = Library.songs.value.map { Curation.folded(it.artist) }.toSet()
        // For week 2900 this covers weeks 2892 to 2900, so the current week's own key is excluded
        // too.
        val recent = (0..8).mapNotNull { kept.optString("w${week - it}").ifEmpty { null } }.toSet()
        val todays = today?.let { Curation.key(it.pick) }
        // Worked score: 3 sources at taste 0.8 give 3 + 1.6 − 1.5 = 3.1, which beats 2 sources at
        // taste 0.5 (2 + 1.0 = 3.0). On a tie `maxByOrNull` keeps the first record.
        val fresh = records.filter {
            it.pick.record && Curation.key(it.pick) != todays && Curation.key(it.pick) !in recent
        }
        // the score favours records shown by more sources and artists near your
        // taste, but holds back the artists you already favour strongly
        val best = fresh.filter { Curation.folded(it.pick.artist) !in mine }
            .maxByOrNull { it.by.size + taste.of(it.pick.artist) * 2 +
                if (taste.of(it.pick.artist) > 0.7) -1.5 else 0.0 }
            ?: return null
        // `since` marks the draw: `heard` only counts plays after it
        runCatching { file.writeText(kept.put("w$week", Curation.key(best.pick))
            .put("since$week", System.currentTimeMillis()).toString()) }
        // A failed write is ignored, so the pick is still returned but may not hold for the week.
        return best
    }

    /** How many of this week's named tracks ([titles] — titles differing only
     *  by a parenthetical count as one on both sides) by [artist] you've played
     *  since the pick was drawn, read from `History`. */
    fun heard(titles: List<String>, artist: String): Int {
        // With no draw this week `since` is 0 and all of history counts.
        val since = kept().optLong("since${week()}", 0)
        // Cutting at " (" lets "Song (Live)" and "Song" count as the same track.
        val named = titles.map { Curation.folded(it).substringBefore(" (") }.toSet()
        // The artist matches when it contains the first 12 folded characters of [artist], so a
        // credit such as "name feat. other" still counts.
        return History.read().filter { it.at >= since &&
            Curation.folded(it.artist).contains(Curation.folded(artist).take(12)) }.map {
            // `distinct` makes repeated plays of one track count once.
            Curation.folded(it.title).substringBefore(" (") }.filter { it in named }.distinct().size
    }

}
