/*
 * Parses festival lineups from JSON, keeps those running now or starting soon, and phrases how far
 * off each start is. The soon function and when_ both take a reference day.
 */
package app.ink.music

import kotlinx.datetime.DatePeriod
import kotlinx.datetime.LocalDate
import kotlinx.datetime.daysUntil
import kotlinx.datetime.plus
import org.json.JSONObject

/**
 * Festival lineups read from a JSON document with a "festivals" array.
 */
object Festivals {

    data class Festival(val name: String, val city: String, val start: LocalDate,
                        val end: LocalDate, val link: String, val artists: List<String>,
                        val tickets: String = "") {
        /** "on now" · "tomorrow" · "in 9 days" · "in 6 weeks". */
        fun when_(today: LocalDate = today()): String {
            // daysUntil is negative once the start has passed, which lands in the first branch.
            val away = today.daysUntil(start)
            return when {
                away <= 0 -> "on now"          // started, or starts today
                away == 1 -> "tomorrow"
                // Up to 13 days reads in days. From 14 days on, the count switches to whole weeks
                // rounded down, so 20 days gives "in 2 weeks".
                away < 14 -> "in $away days"
                else -> "in ${away / 7} weeks"
            }
        }
    }

    /**
     * Any failure, such as a missing name or a malformed date, empties the whole result rather
     * than skipping one entry.
     */
    fun read(text: String): List<Festival> = runCatching {
        val a = JSONObject(text).getJSONArray("festivals")
        (0 until a.length()).map { a.getJSONObject(it) }.map { o ->
            val artists = o.getJSONArray("artists")
            // City, link and tickets are optional through optString, while name, start, end and
            // artists are required.
            Festival(
                name = o.getString("name"),
                city = o.optString("city"),
                start = LocalDate.parse(o.getString("start")),
                end = LocalDate.parse(o.getString("end")),
                link = o.optString("link"),
                artists = (0 until artists.length()).map { artists.getString(it) },
                tickets = o.optString("tickets"),
            )
        }
    }.getOrElse { emptyList() }

    /** Still running or starting within [days], earliest start first. */
    fun soon(all: List<Festival>, today: LocalDate = today(), days: Long = 60) =
        all.filter { it.end >= today && it.start <= today.plus(DatePeriod(days = days.toInt())) }
            .sortedBy { it.start }
}
