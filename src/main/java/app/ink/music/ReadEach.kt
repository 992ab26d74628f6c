/*
 * Reads every item in its own coroutine, at most limit at once, and sends each result in
 * completion order.
 */
package app.ink.music

import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore

/**
 * A failed read sends null instead of ending the channel.
 */
private suspend fun <T, R> ProducerScope<R?>.readEach(limit: Int, items: List<T>, read: suspend (T) -> R) { val gate = Semaphore(limit); items.forEach { item -> launch { gate.acquire(); try { send(runCatching { read(item) }.getOrNull()) } finally { gate.release() } } } }
