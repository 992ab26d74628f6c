/*
 * Acts as a flow collector inside produceState and writes emissions straight to scope.value; until
 * a non-null value arrives, the state keeps its initial value.
 */
package app.ink.music

import androidx.compose.runtime.ProduceStateScope
import kotlinx.coroutines.flow.FlowCollector

// Publishes each artist info that arrives into the produced state; a null keeps the previous value.
internal class ArtistInfoCollector(private val scope: ProduceStateScope<ArtistInfo?>) : FlowCollector<ArtistInfo?> {
    override suspend fun emit(value: ArtistInfo?) { if (value != null) scope.value = value }
}
