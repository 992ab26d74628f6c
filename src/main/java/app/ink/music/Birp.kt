/*
 * Finds a monthly playlist for the current or previous month through InnerTube playlist searches
 * and turns its tracks into curation picks. months sets the search order, songs searches and
 * fetches tracks, and picks maps them to Curation.Pick.
 */
package app.ink.music

/**
 * birp!'s monthly playlist, found through a YouTube Music playlist search for
 * "BIRP! <Month> <Year>". The first playlist whose title names that month and whose
 * subtitle starts with "birp!" is taken.
 */
object Birp {
    const val FROM = "birp!"

    /** Songs of the first usable birp! playlist among the given months. Empty if none can be found. */
    fun songs(months: List<Pair<String, Int>>, max: Int = 200): List<InnerTube.Track> {
        // One client serves every search and track fetch in the loop.
        val yt = InnerTube()
        for ((name, year) in months) {
            // The wanted title text is "birp!", the month name and the year, lowercased so that
            // matching ignores case.
            val want = "$FROM $name $year".lowercase()
            // A failed search becomes an empty list, so that month is skipped by continue and the
            // next month is tried.
            val hit = runCatching { yt.searchItems("Indie Pop / Rock Playlist BIRP! $name $year", InnerTube.Kind.PLAYLIST, 10) }
                .getOrNull().orEmpty()
                .firstOrNull { it.title.lowercase().contains(want) && it.subtitle.trim().lowercase().startsWith(FROM) }
                ?: continue
            // The result is capped at max even if more tracks come back; an empty or failed fetch
            // falls through to the next month.
            val tracks = runCatching { yt.tracks(hit.id, max) }.getOrNull().orEmpty().take(max)
            if (tracks.isNotEmpty()) return tracks
        }
        return emptyList()
    }

    /** birp!'s current picks as curation picks. Empty if the playlist can't be found. */
    fun picks(now: Long, month: Int, year: Int): List<Curation.Pick> =
        songs(months(month, year)).mapIndexed { i, t ->
            Curation.Pick(
                record = false,
                artist = t.artists.joinToString(", "),
                title = t.title,
                from = FROM,
                link = "",
                said = "",
                at = now - i * 60_000L, // strictly descending, keeping the playlist order
                art = t.art,
            )
        }.filter { it.title.isNotBlank() && it.artist.isNotBlank() }

    /** The given month and the one before it, as (month name, year), newest first. */
    fun months(month: Int, year: Int): List<Pair<String, Int>> {
        // m must be in 1..12, or the list index throws.
        fun name(m: Int) = listOf("January", "February", "March", "April", "May", "June",
            "July", "August", "September", "October", "November", "December")[m - 1]
        // January wraps back to December of the previous year, so (1, y) gives (12, y - 1).
        val a = if (month == 1) 12 to year - 1 else month - 1 to year
        return listOf(name(month) to year, name(a.first) to a.second)
    }
}
