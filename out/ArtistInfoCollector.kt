/*
 * Null emissions are ignored, so a later null never clears an ArtistInfo already stored in the
 * state.
 */
package app.ink.music

import androidx.compose.runtime.ProduceStateScope
import kotlinx.coroutines.flow.FlowCollector

// `produceState` collector — stores each non-null ArtistInfo as the state value.
internal class ArtistInfoCollector(private val scope: ProduceStateScope<ArtistInfo>) : FlowCollector<ArtistInfo?> {

    override suspend fun emit(info: ArtistInfo?) {

        if (info != null) scope.value = info
    }
}
