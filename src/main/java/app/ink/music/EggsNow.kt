/*
 * Derives caption state from the play log: take recomputes three StateFlows from the full list,
 * and line collects them inside composition to choose a caption, so captions change only after
 * take is called with a new log.
 */
package app.ink.music

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import kotlinx.coroutines.flow.MutableStateFlow

// The reactive part of the eggs: which songs are golden, the last few played,
// and the earliest play.
object EggsNow {
    val golden = MutableStateFlow<Set<String>>(emptySet())
    val recent = MutableStateFlow<List<String>>(emptyList())
    // The earliest play in the log; null when the log is empty.
    val first = MutableStateFlow<History.Heard?>(null)
    fun take(all: List<History.Heard>) {
        golden.value = all.groupBy { it.id }
            .filterValues { Eggs.golden(it.map { h -> h.at }) }.keys
        // Last four entries in list order, not sorted by time; fewer when the log is shorter.
        recent.value = all.takeLast(4).map { it.id }
        first.value = all.minByOrNull { it.at }
    }

    /** An extra line under a song you've heard a lot or care about privately. */
    @Composable
    fun line(s: Song): String? {
        val recent by recent.collectAsState()
        val golden by golden.collectAsState()
        val hidden by Private.on.collectAsState()
        // First match wins: the private rule outranks repeat, and repeat outranks golden.
        return when {
            hidden && Eggs.shy(s.artist) -> "we said we wouldn't tell"
            Eggs.onRepeat(recent, s.id) -> "on repeat, huh"
            golden.contains(s.id) -> "your 100th time"
            else -> null
        }
    }
}
