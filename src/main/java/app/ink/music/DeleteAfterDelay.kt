/*
 * Waits the given delay, five seconds by default, then deletes the file.
 */
package app.ink.music

import java.io.File
import kotlinx.coroutines.delay

private suspend fun deleteAfterDelay(file: File, delayMs: Long = 5_000) {
    delay(delayMs)
    file.delete()
}
