/*
 * Turns a local date-time into coarse facts: the part of the day and the weekday flags. It also
 * gives an issue number counted from a fixed start day, and a short phrase for the time since an
 * earlier timestamp. Issue days begin at 06:00 in the system timezone, and issue relies on
 * issueDay for that boundary. None of the functions keep state.
 */
package app.ink.music

import kotlinx.datetime.DayOfWeek
import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.daysUntil
import kotlinx.datetime.toInstant
import kotlinx.datetime.toLocalDateTime
import kotlin.ranges.coerceAtLeast
import kotlin.time.Duration.Companion.hours

/**
 * Small awareness helpers: the time of day in your timezone, the issue number, the last-here line.
 * Deliberately tiny and rule-based.
 */
object Moment {

    enum class Part { MORNING, DAY, EVENING, LATE }

    data class Now(
        val part: Part,
        val friday: Boolean,
        val weekend: Boolean,
        val sunday: Boolean,
        val firstOfMonth: Boolean,
    )

    fun now(at: LocalDateTime = localNow()): Now {
        /**
         * Hours 05-11 are morning, 12-16 day and 17-21 evening, and every other hour is late.
         */
        val part = when (at.hour) {
            in 5..11 -> Part.MORNING
            in 12..16 -> Part.DAY
            in 17..21 -> Part.EVENING
            else -> Part.LATE   // 22:00 - 04:59
        }
        val dow = at.dayOfWeek
        return Now(
            part = part,
            friday = dow == DayOfWeek.FRIDAY,
            weekend = dow == DayOfWeek.SATURDAY || dow == DayOfWeek.SUNDAY,
            sunday = dow == DayOfWeek.SUNDAY,
            firstOfMonth = at.dayOfMonth == 1,
        )
    }

    /** Issue number keyed to the calendar: #1 on this date, counting up one per issue day in the
     *  user's timezone. Reinstalls don't reset it; it's the date, not an install anniversary. */
    private val EPOCH = LocalDate(2026, 10, 26)  // the day issues started counting

    fun issue(at: LocalDateTime = localNow()): Int {
        // The start day itself is issue #1, and each later issue day adds one. Days before the
        // start are clamped to #1.
        val days = EPOCH.daysUntil(issueDay(at)) + 1
        return days.coerceAtLeast(1)
    }

    /**
     * The calendar day this issue belongs to. Issues open at 06:00, not midnight, so before 06:00
     * you're still reading yesterday's dated issue. See [issue].
     */
    fun issueDay(at: LocalDateTime = localNow()): LocalDate {
        val tz = TimeZone.currentSystemDefault()
        // Moving the instant back six hours puts 05:30 on the previous date, while 06:00 stays on
        // its own date.
        return (at.toInstant(tz) - 6.hours).toLocalDateTime(tz).date
    }

    /**
     * The last-here line. Rule-based and specific: no adjectives about your music, just a
     * calendar fact.
     */
    fun since(then: Long, now: Long = nowMs()): String {
        val a = localAt(then)
        val b = localAt(now)
        // Counts calendar dates, not 24-hour spans, so 23:00 to 01:00 the next day counts as one
        // day.
        val days = a.date.daysUntil(b.date)
        return when {
            // For example, 09:00 to 14:00 on one date gives "since this morning", while 14:00 to
            // 15:00 gives "since earlier".
            days == 0 && a.hour < 12 && b.hour >= 12 -> "since this morning"
            days == 0 -> "since earlier"
            // Only a visit from 18:00 onward on the previous date reads as last night.
            days == 1 && a.hour >= 18 -> "since last night"
            days == 1 -> "since yesterday"
            // Two to six days back names the weekday in lowercase, such as "since tuesday".
            days < 7 -> "since ${a.dayOfWeek.name.lowercase()}"
            days < 14 -> "since last week"
            else -> "since you were last here"
        }
    }
}
