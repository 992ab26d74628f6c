/*
 * Pushes flow emissions into a produceState value, keeping only non-null ArtistInfo.
 */
package app.ink.music

import androidx.compose.runtime.ProduceStateScope
import kotlinx.coroutines.flow.FlowCollector

private class ArtistInfoCollector<T>(
      private val scope: ProduceStateScope<ArtistInfo?>,
  ) : FlowCollector<ArtistInfo?> {
      override suspend fun emit(value: ArtistInfo?) {
          // Null emissions are skipped, so the state keeps its last known value.
          if (value != null) scope.value = value
      }
  }
