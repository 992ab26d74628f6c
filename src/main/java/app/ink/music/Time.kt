/*
 * Converts epoch milliseconds to and from kotlinx-datetime values in the system default zone or a
 * named IANA zone, taking the current moment from nowMs(). rfc1123 and iso8601 turn date strings
 * into epoch milliseconds and return null instead of throwing when no date can be read.
 */
package app.ink.music

import kotlin.time.Instant
import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toInstant
import kotlinx.datetime.toLocalDateTime

/** The current local wall-clock datetime. */
fun localNow(): LocalDateTime = localAt(nowMs())

/** Today's local date. */
fun today(): LocalDate = localNow().date

/** [ms] as local wall-clock time. */
fun localAt(ms: Long): LocalDateTime =
    Instant.fromEpochMilliseconds(ms).toLocalDateTime(TimeZone.currentSystemDefault())

/** The local day [ms] falls on. */
fun localDay(ms: Long): LocalDate = localAt(ms).date

/** Epoch millis for a wall-clock time in the IANA zone [zone]. */
fun zoned(zone: String, year: Int, month: Int, day: Int, hour: Int, minute: Int, second: Int): Long =
    LocalDateTime(year, month, day, hour, minute, second).toInstant(TimeZone.of(zone)).toEpochMilliseconds()

/** "Today" in [zone]. */
fun todayIn(zone: String): LocalDate =
    Instant.fromEpochMilliseconds(nowMs()).toLocalDateTime(TimeZone.of(zone)).date

/**
 * Epoch millis for an RFC 1123 date string, using the numeric offset or zone
 * abbreviation it carries, or UTC when neither is known. Null when no date is found.
 */
fun rfc1123(s: String): Long? {
    // find, not a whole-string match, so a leading weekday or trailing text is ignored. Only the
    // first three month letters count, seconds are optional, and the zone may be a signed
    // four-digit offset or a one-to-four-letter name.
    val m = Regex("""(\d{1,2})\s+([A-Za-z]{3})[a-z]*\s+(\d{2,4})\s+(\d{1,2}):(\d{2})(?::(\d{2}))?\s*([+-]\d{4}|[A-Za-z]{1,4})?""")
        .find(s.trim()) ?: return null
    val (d, mon, y, h, min, sec, zone) = m.destructured
    // An unrecognised month abbreviation gives null.
    val month = MONTHS.indexOf(mon.lowercase()).takeIf { it >= 0 } ?: return null
    // Two-digit years land in 2000–2099, so "99" becomes 2099.
    val year = y.toInt().let { if (it < 100) it + 2000 else it }
    // Offset is in minutes east of UTC: "+0530" gives 330 and "-0800" gives -480. An absent or
    // unlisted name falls back to 0.
    val offset = when {
        zone.startsWith("+") || zone.startsWith("-") ->
            (if (zone[0] == '-') -1 else 1) * (zone.substring(1, 3).toInt() * 60 + zone.substring(3, 5).toInt())
        else -> ZONES[zone.lowercase()] ?: 0
    }
    val epochDay = runCatching { LocalDate(year, month + 1, d.toInt()) }.getOrNull()?.toEpochDays() ?: return null
    val epochSec = epochDay * 86400 + h.toInt() * 3600 + min.toInt() * 60 + (sec.toIntOrNull() ?: 0)
    // The seconds treat the wall time as if it were UTC, so subtracting the offset corrects it;
    // 12:00 at +0200 ends as 10:00 UTC.
    return (epochSec - offset * 60L) * 1000L
}

/** Epoch millis for an ISO 8601 instant, or null if it doesn't parse. */
fun iso8601(s: String): Long? = runCatching { Instant.parse(s.trim()).toEpochMilliseconds() }.getOrNull()

/**
 * A month's number is its index here plus one.
 */
private val MONTHS = listOf("jan", "feb", "mar", "apr", "may", "jun", "jul", "aug", "sep", "oct", "nov", "dec")

/** RFC 1123 zone abbreviations and their offsets in minutes. */
private val ZONES = mapOf(
    "gmt" to 0, "ut" to 0, "utc" to 0, "z" to 0,
    "est" to -300, "edt" to -240, "cst" to -360, "cdt" to -300,
    "mst" to -420, "mdt" to -360, "pst" to -480, "pdt" to -420,
)
