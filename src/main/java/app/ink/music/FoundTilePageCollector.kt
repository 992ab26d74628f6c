/*
 * Feeds a flow of possibly missing artist info into a Compose produced state, so the screen keeps
 * showing the last artist that was found.
 */
package app.ink.music

import androidx.compose.runtime.ProduceStateScope
import kotlinx.coroutines.flow.FlowCollector

// Publishes each non-null artist into the produced state; nulls leave the last value in place.
class FoundTilePageCollector<T>(
    private val produceStateScope: ProduceStateScope<ArtistInfo>,
) : FlowCollector<ArtistInfo?> {
    override suspend fun emit(value: ArtistInfo?) {
        if (value != null) produceStateScope.value = value
    }
}
