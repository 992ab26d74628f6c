/*
 * Reads the history in a background scope, publishes the summary through now, then hands the same
 * list to EggsNow.
 */
package app.ink.music

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

// The listening summary built from the saved history.
object Listened {
    internal val _now = MutableStateFlow(Listening())
    val now: StateFlow<Listening> = _now

    /**
     * SupervisorJob keeps one failed read from cancelling the scope for later reads. One read
     * at a time, so they finish in the order asked.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default.limitedParallelism(1))

    fun read() {
        // Each call starts its own read, and the one asked last sets now.
        scope.launch {
            val all = History.read()
            _now.value = Listening.of(all)
            EggsNow.take(all)
        }
    }
}
