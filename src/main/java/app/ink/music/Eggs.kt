/*
 * Decides when each small easter egg applies, as a pure function of its inputs and a date or time.
 * The defaults use localNow and today, and callers can pass fixed values instead.
 */
package app.ink.music

import kotlinx.datetime.DayOfWeek
import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalDateTime

/**
 * Small easter eggs: pure decisions about when each one applies.
 */
object Eggs {

    /** The Konami code sequence. */
    val KONAMI = listOf("up", "up", "down", "down", "left", "right", "left", "right", "b", "a")

    /** A late-night / Friday-evening glimmer, otherwise null. */
    fun greeting(at: LocalDateTime = localNow()): String? = when {
        // Hours 3 and 4 are inclusive, so this covers 03:00 to 04:59.
        at.hour in 3..4 -> "STILL UP?"
        // This covers 17:00 to 23:59, on Fridays only.
        at.dayOfWeek == DayOfWeek.FRIDAY && at.hour in 17..23 -> "FRIDAY. FINALLY."
        else -> null
    }

    /** The last four of [heardIds] (most recent last) were all [id]. */
    fun onRepeat(heardIds: List<String>, id: String): Boolean =
        heardIds.size >= 4 && heardIds.takeLast(4).all { it == id }

    /** This record hits 100 plays today — the 100th [plays] entry lands today (epoch ms). */
    fun golden(plays: List<Long>): Boolean =
        plays.size >= 100 && day(plays.sorted()[99]) == today()

    /** On this date N years ago you first listened here — the years since (0 unless today). */
    fun anniversary(firstAt: Long, today: LocalDate = today()): Int {
        // A non-positive timestamp counts as no first listen and yields 0.
        if (firstAt <= 0) return 0
        val first = day(firstAt)
        // Month and day must match and the year must be later, so a first listen on this month and
        // day five years back gives 5.
        return if (first.month == today.month && first.dayOfMonth == today.dayOfMonth &&
            today.year > first.year) today.year - first.year else 0
    }

    /** Whether the artist name mentions Taylor Swift. */
    fun shy(artist: String): Boolean = artist.contains("taylor swift", ignoreCase = true)

    /**
     * Every date check here goes through this one conversion from epoch milliseconds.
     */
    private fun day(ms: Long): LocalDate = localDay(ms)
}
