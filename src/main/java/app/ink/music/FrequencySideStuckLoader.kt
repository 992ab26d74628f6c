/*
 * Wraps YourFrequency.stuck() as a suspend lambda on a coroutine scope, and the scope itself is
 * not used.
 */
package app.ink.music

import kotlinx.coroutines.CoroutineScope

// Falls back to an empty list when the lookup fails.
class FrequencySideStuckLoader : suspend (CoroutineScope) -> List<String> {
    override suspend operator fun invoke(scope: CoroutineScope): List<String> = runCatching { YourFrequency.stuck() }.getOrDefault(emptyList())
}
