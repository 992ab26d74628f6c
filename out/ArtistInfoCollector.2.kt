/*
 * Feeds non-null ArtistInfo values from a flow into a Compose produced state.
 */
package app.ink.music

import androidx.compose.runtime.ProduceStateScope
import kotlinx.coroutines.flow.FlowCollector

private class ArtistInfoCollector(
    private val scope: ProduceStateScope<ArtistInfo?>
) : FlowCollector<ArtistInfo?> {
    /**
     * Nulls are dropped, so the last non-null value stays.
     */
    override suspend fun emit(value: ArtistInfo?) { if (value != null) scope.value = value }
}
