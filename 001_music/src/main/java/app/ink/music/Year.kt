/*
 * Summarises one calendar year of play history. of() keeps only plays timed within that year,
 * groups them by song, by album and first artist, and by first artist, then packs counts, top-five
 * lists, minutes per hour and distinct days into an immutable Year.
 */
package app.ink.music

import java.util.Calendar

/**
 * Listening totals for one calendar year, built from the play history.
 */
data class Year(
    val year: Int,
    val since: Long,
    val minutes: Long,
    val songs: List<Pair<History.Heard, Int>>,
    val artists: List<Pair<String, Int>>,
    val records: List<Pair<History.Heard, Int>>,
    val heard: Int,
    val artistCount: Int,
    val hours: List<Long> = List(24) { 0L },
    val days: Int = 0,
    val listens: List<History.Heard> = emptyList(),
) {
    companion object {
        fun of(all: List<History.Heard>, year: Int = Calendar.getInstance().get(Calendar.YEAR)): Year {
            // clear() drops the current time fields, so from is exactly local midnight on 1
            // January; month 0 is January.
            val from = Calendar.getInstance().apply { clear(); set(year, 0, 1) }.timeInMillis
            val to = Calendar.getInstance().apply { clear(); set(year + 1, 0, 1) }.timeInMillis
            val these = all.filter { it.at in from until to }
            // First credited artist, or "unknown" when none is given
            fun who(h: History.Heard) = h.artist.substringBefore(", ").ifEmpty { "unknown" }
            val bySong = these.groupBy { Radio.key(it.title, it.artist) }
            // Album keys ignore case and include the first artist, so same-named albums by
            // different artists stay apart.
            val byRecord = these.filter { it.album.isNotEmpty() }
                .groupBy { "${it.album.lowercase()}/${who(it).lowercase()}" }
            val byArtist = these.groupBy { who(it) }
            val cal = Calendar.getInstance()
            val hours = LongArray(24)
            val days = HashSet<Int>()
            for (h in these) {
                cal.timeInMillis = h.at
                // Each play is cut to whole minutes, so a 90 000 ms play adds 1; hour totals can
                // sum below minutes.
                hours[cal.get(Calendar.HOUR_OF_DAY)] += h.ms / 60000
                days += cal.get(Calendar.DAY_OF_YEAR)
            }

            // since is 0 for an empty year; "unknown" is left out of artists but still counted in
            // artistCount.
            return Year(
                year = year,
                since = these.minOfOrNull { it.at } ?: 0,
                minutes = these.sumOf { it.ms } / 60_000,
                songs = bySong.values.map { it.last() to it.size }.sortedByDescending { it.second }.take(5),
                artists = byArtist.map { it.key to it.value.size }.filter { it.first != "unknown" }
                    .sortedByDescending { it.second }.take(5),
                records = byRecord.values.map { it.last() to it.size }.sortedByDescending { it.second }.take(5),
                heard = bySong.size,
                artistCount = byArtist.size,
                hours = hours.toList(),
                days = days.size,
                listens = these,
            )
        }
    }
}
