/*
 * Builds one browse listing from curated stations matching the chosen genre, followed by a page of
 * directory stations, and records whether more pages exist.
 */
package app.ink.music

import androidx.compose.runtime.MutableState

class BrowseStations(private val ink: List<Stations.Curated>,
               private val ask: RadioBrowser.Ask,
               private val genreDelegate: MutableState<RadioBrowser.Tag?>,
               private val countryDelegate: MutableState<RadioBrowser.Country?>,
               private val pagesDelegate: MutableState<Int>,
               private val moreDelegate: MutableState<Boolean>
) : () -> List<Shown> {
    override fun invoke(): List<Shown> {
        // Curated stations only join a genre filter when no country is picked
        val ours: List<Shown> = if (genreDelegate.value != null && countryDelegate.value == null)
            // A curated station matches when its lowercased genre contains any of the tag's
            // variants, so a genre of "Deep House" matches a variant "house".
            ink.filter { c -> genreDelegate.value!!.variants.any { v -> c.genre.lowercase().contains(v) } }
                .map { c -> Shown(c.song, "${c.city.lowercase()} · ink radio") }
        else emptyList()
        val b = RadioBrowser.browse(ask, pagesDelegate.value, 40, Stations.ours())
        moreDelegate.value = b.more
        // Directory stations are deduplicated by id, keeping the first, and always come after the
        // curated matches.
        return ours + b.stations.distinctBy { it.id }.map { it.shown() }
    }
}
