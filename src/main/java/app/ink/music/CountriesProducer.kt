/*
 * Loads the country list on the IO dispatcher and publishes it as the produceState value.
 */
package app.ink.music

import androidx.compose.runtime.ProduceStateScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class CountriesProducer {
    suspend fun ProduceStateScope<List<RadioBrowser.Country>?>.produce() {
        value = withContext(Dispatchers.IO) { FetchCountries().invoke() }
    }
}
