/*
 * A produceState producer that loads regions for the selected country, calling RadioBrowser on the
 * IO dispatcher.
 */
package app.ink.music

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.ProduceStateScope
import androidx.compose.runtime.getValue
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Regions fetch for the selected country; empty when no country is selected. */
private class RadioTabRegionsLoader(
    private val countryDelegate: MutableState<RadioBrowser.Country?>,
) : suspend (ProduceStateScope<List<RadioBrowser.State>>) -> Unit {
    override suspend fun invoke(scope: ProduceStateScope<List<RadioBrowser.State>>) {
        // The country is read once per run, so a later selection is only seen on another run.
        val c by countryDelegate
        // With no country the fetch is skipped, and orEmpty turns the null into an empty list.
        scope.value = c?.let { cc -> withContext(Dispatchers.IO) { RadioBrowser.states(cc.code) } }
            .orEmpty()
    }
}
