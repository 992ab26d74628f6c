/*
 * Collects artist-info emissions into a produceState scope. Example: emissions A, null, B leave
 * the state A, A, B, while a leading null stays null.
 */
package app.ink.music

import androidx.compose.runtime.ProduceStateScope
import kotlinx.coroutines.flow.FlowCollector

private class ArtistPageInfoCollector(
    private val scope: ProduceStateScope<ArtistInfo?>
) : FlowCollector<ArtistInfo?> {

    override suspend fun emit(it: ArtistInfo?) {
        // Keep info already shown across
        // transient nulls.
        if (it != null || scope.value == null)
            scope.value = it
    }
}
