/*
 * Publishes the current wall-clock time into produced state every 20 seconds while sleep stays
 * positive.
 */
package app.ink.music

import androidx.compose.runtime.ProduceStateScope
import androidx.compose.runtime.State
import kotlinx.coroutines.delay

private suspend fun ProduceStateScope<Long>.tick(sleep: State<Long>) {
    // Sleep is checked only between waits, so a drop to zero ends the loop within 20 seconds.
    while (sleep.value > 0) { value = System.currentTimeMillis(); delay(20_000) }
}
