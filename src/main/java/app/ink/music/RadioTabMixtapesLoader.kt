/*
 * A produceState producer that swaps in freshly fetched mixtapes.
 */
package app.ink.music

import androidx.compose.runtime.ProduceStateScope
import kotlin.Pair

/** Loads fresh mixtapes, keeping the current ones when none come back. */
private class RadioTabMixtapesLoader : suspend (ProduceStateScope<List<Pair<Song, String>>>) -> Unit {
    override suspend fun invoke(scope: ProduceStateScope<List<Pair<Song, String>>>) {
        // An empty result is replaced by scope.value itself, so the state keeps its current list.
        Stations.freshMixtapes().ifEmpty { scope.value }.let { scope.value = it }
    }
}
