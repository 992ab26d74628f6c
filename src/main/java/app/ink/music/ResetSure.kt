/*
 * An unset flag returns at once without waiting.
 */
package app.ink.music

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

/** Clears the confirmation flag three seconds after it was set. */
private suspend fun resetSure(sure: MutableState<Boolean>) {
    if (sure.value) {
        // If cancelled during this wait, the flag stays set.
        delay(3000)
        sure.value = false
    }
}
