/*
 * Keeps an on/off switch that is stored as the presence of a marker file. Once start runs, one
 * coroutine loads the non-music spans for each new song into marks. A second coroutine reads marks
 * on every position update and seeks past those spans.
 */
package app.ink.music

import java.io.File

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

// Skips the non-music spans of a song by jumping from inside such a span to its end.
object SkipTalking {
    /**
     * The switch is off exactly when this file exists, so the setting survives restarts.
     */
    private val off = File(Home.dir, "skip-talking-off")
    private val _on = MutableStateFlow(!off.exists())
    val on: StateFlow<Boolean> = _on

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    // Spans for the current song, paired with its id; null when there are none.
    @Volatile private var marks: Pair<String, List<LongRange>>? = null

    fun set(on: Boolean) {
        _on.value = on
        // File errors are swallowed, so the in-memory value can differ from the file.
        runCatching { if (on) off.delete() else off.writeText("") }
    }

    fun start() {
        // Fetch when the song changes. Youtube only.
        scope.launch {
            // Songs count as the same by id, so a new object with an equal id does not trigger a
            // refetch.
            Player.now.map { it?.song }.distinctUntilChanged { a, b -> a?.id == b?.id }.collect { s ->
                marks = null
                if (s == null || !s.tube || !_on.value) return@collect
                val got = SponsorBlock.notMusic(s.id.removePrefix("y"))
                // The song may have changed during the fetch, so the id is checked again before
                // storing spans.
                if (got.isNotEmpty() && Player.now.value?.song?.id == s.id) {
                    marks = s.id to got
                    Log.d("skip talking ${s.id}: ${got.size} marks")
                }
            }
        }
        // Inside a span, jump to its end. Each span is jumped only once per song.
        scope.launch {
            var of = ""; var jumped = HashSet<LongRange>()
            Player.position.collect { at ->
                val (id, all) = marks ?: run { of = ""; return@collect }
                if (id != of) { of = id; jumped = HashSet() }
                if (!_on.value || Player.now.value?.song?.id != id) return@collect
                all.firstOrNull { at in it && it !in jumped }?.also {
                    jumped += it
                    // The range end is inclusive, so the position lands inside the span; the
                    // jumped set keeps it from seeking again.
                    Player.seek(it.last)
                }
            }
        }
    }
}
