/*
 * Resets a set copied flag after two seconds; unset returns immediately.
 */
package app.ink.music

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

private suspend fun clearCopiedFlag(copied: MutableState<Boolean>) {
    if (copied.value) {
        delay(2000)
        copied.value = false
    }
}
