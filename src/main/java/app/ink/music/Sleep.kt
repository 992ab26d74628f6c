/*
 * The sleep timer the window's menu and the now column set: off, in some minutes, or at the end
 * of the song playing. at holds 0 for off, -1 for the song's end, else the wall-clock ms the music
 * stops at. A watcher runs while it's set and pauses the player when the time comes.
 */
package app.ink.music

import javax.swing.SwingUtilities
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

object Sleep {
    /** The minutes offered. */
    val CHOICES = listOf(15, 30, 45, 60)

    /** 0 off, -1 at the song's end, else when to stop in wall-clock ms. */
    val at = MutableStateFlow(0L)

    /** What set was last given, so next can step on from it. */
    private var picked: Int? = null
    /** The song that was playing when the song's end was chosen. */
    private var song: String? = null

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var watch: Job? = null

    /** null turns it off, 0 stops at the song's end, and m stops in m minutes. */
    fun set(m: Int?) {
        picked = m
        song = Player.now.value?.song?.id
        at.value = when (m) {
            null -> 0L
            0 -> -1L
            else -> System.currentTimeMillis() + m * 60_000L
        }
        if (m != null && watch?.isActive != true) watch = scope.launch { watch() }
    }

    /** Steps off, through the minutes, to the song's end and back to off. */
    fun next() {
        val all = listOf<Int?>(null) + CHOICES + 0
        set(all[(all.indexOf(picked) + 1) % all.size])
    }

    /** "sleep", "sleep · 23 min" or "sleep · song's end". */
    fun said(): String {
        val a = at.value
        return when {
            a == 0L -> "sleep"
            a < 0L -> "sleep · song's end"
            // whole minutes left, rounded up
            else -> "sleep · ${((a - System.currentTimeMillis()).coerceAtLeast(0) + 59_999) / 60_000} min"
        }
    }

    private suspend fun watch() {
        while (true) {
            val a = at.value
            if (a == 0L) return
            val n = Player.now.value
            val due = if (a > 0) System.currentTimeMillis() >= a else {
                // just before the song ends, as the deck itself tells it, or once another song has come on
                val left = Player.active()?.get("time-remaining")?.toDoubleOrNull()
                n != null && n.playing && ((left != null && left < 0.4) || (song != null && n.song.id != song))
            }
            if (due) {
                at.value = 0L; picked = null
                SwingUtilities.invokeLater { if (Player.now.value?.playing == true) Player.toggle() }
                return
            }
            delay(if (a < 0) 50L else 1000L)
        }
    }
}
