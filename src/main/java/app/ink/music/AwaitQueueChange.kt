package app.ink.music

import androidx.compose.runtime.State
import androidx.compose.runtime.snapshotFlow
import kotlinx.coroutines.flow.first

/**
 * Waits for `queueState` to move off `was`, compared by identity rather than
 * equality, and returns the new list.
 */
suspend fun awaitQueueChange(queueState: State<List<Song>>, was: List<Song>): List<Song> =
    snapshotFlow { queueState.value }.first { it !== was }
