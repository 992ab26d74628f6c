/*
 * Copies each emitted list of mixes into the produceState value, so collecting a flow keeps that
 * state current.
 */
package app.ink.music

import androidx.compose.runtime.ProduceStateScope
import kotlinx.coroutines.flow.FlowCollector

private class MixesCollector<T>(private val produceStateScope: ProduceStateScope<List<Mixes.Mix>>) : FlowCollector<List<Mixes.Mix>> {
    override suspend fun emit(value: List<Mixes.Mix>) {
        produceStateScope.value = value
    }
}
