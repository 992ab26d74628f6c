package app.ink.music

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

/* Once set, "sure" falls back to false after three seconds. */
private fun OfflineSureReset(sure: MutableState<Boolean>): suspend CoroutineScope.() -> Unit = { if (sure.value) { delay(3000); sure.value = false } }
