/*
 * Feeds a produceState with browse results. It publishes null when not browsing; otherwise it runs
 * the browse on the IO dispatcher and publishes the returned list.
 */
package app.ink.music

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.ProduceStateScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class BrowseProducer(private val browsing: Boolean,
               private val pagesDelegate: MutableState<Int>,
               private val moreDelegate: MutableState<Boolean>,
               private val ink: List<Stations.Curated>,
               private val ask: RadioBrowser.Ask,
               private val genreDelegate: MutableState<RadioBrowser.Tag?>,
               private val countryDelegate: MutableState<RadioBrowser.Country?>
) {
    suspend fun ProduceStateScope<List<Shown>?>.produce() {
        if (!browsing) { value = null; return }
        // The first page starts a fresh listing
        if (pagesDelegate.value == 1) { value = null; moreDelegate.value = false }
        value =
            withContext(Dispatchers.IO) { BrowseStations(ink, ask, genreDelegate, countryDelegate, pagesDelegate, moreDelegate).invoke() }
    }
}
