package app.ink.music

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/* Cleans up the covers and tells how many megabytes were freed. */
private fun CleanUpRunner(said: MutableState<String>): suspend CoroutineScope.() -> Unit = {
    val freed = Covers.cleanUp()
    said.value = "${freed / (1024 * 1024)} mb freed"
}
