/*
 * Runs a mood station with the picked songs while toggling a shared busy flag that callers can
 * watch.
 */
package app.ink.music

import androidx.compose.runtime.MutableState

/** Starts a mood's station; finding stays set while it runs and is cleared however it ends. */
class MoodStationRunner(
    private val m: InnerTube.Mood, private val pickedSongs: List<Picks.Shown>,
    private val finding: MutableState<Boolean>,
) {
    suspend fun start() {
        // The flag is set before the call, so it is already true while station suspends.
        finding.value = true
        try { Moods.station(m, pickedSongs) } finally { finding.value = false }
    }
}
