/*
 * Supplies search results to a produceState, and publishes null when not searching or when stream
 * is set.
 */
package app.ink.music

import androidx.compose.runtime.ProduceStateScope
import kotlinx.coroutines.delay

class FoundProducer(
    private val searching: Boolean,
    private val stream: Boolean,
    private val typed: String
) {

    suspend fun ProduceStateScope<Pair<List<Song>, RadioBrowser.Found>?>.produce() {
        // Debounce typing before searching
        value = if (!searching || stream) null
        else { delay(300); Stations.look(typed) }
    }
}
