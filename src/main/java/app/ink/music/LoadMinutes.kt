/*
 * Sets the produced state to the minutes computed from history.
 */
package app.ink.music

import androidx.compose.runtime.ProduceStateScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun ProduceStateScope<Long>.loadMinutes() {
    // Reading history runs on the IO dispatcher.
    value = withContext(Dispatchers.IO) { Year.of(History.read()).minutes }
}
