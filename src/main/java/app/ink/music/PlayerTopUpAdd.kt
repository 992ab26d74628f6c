/*
 * Grows the play queue with radio or frequency picks, dropping them if playback or tuning moved on
 * meanwhile, then hands them to a casting device or appends them to mpv.
 */
package app.ink.music

import javax.swing.SwingUtilities

internal fun playerTopUpAdd(
    frequency: Boolean,
    seeds: List<Radio.Seed>,
    queued: HashSet<String>,
    q: List<Song>,
    retuned: Boolean,
    last: Song,
    tuned: Int,
    index: Int,
) {
    val more = if (frequency) {
        // A frequency failure is logged and treated as no picks.
        runCatching { YourFrequency.more(q, index, queued) }
            .onFailure { Log.d("frequency: more: $it") }
            .getOrElse { emptyList() }
    } else {
        Radio.after(seeds, queued, TempoMixes.keeping(q.firstOrNull()?.id), Player.radioMode.value)
    }
    if (retuned) YourFrequency.starting.value = false
    if (more.isEmpty()) return
    // Radio picks apply only while radio stays on; frequency picks skip this check.
    if (!Player.radio.value && !frequency) return
    // Play moved on, or the tuning changed.
    if (Player._queue.value.lastOrNull()?.id != last.id || tuned != Player.tuning) return
    Player.fromRadio += more.map { it.id }
    // Casting: hand the fresh picks to the device.
    if (Player.casting) {
        SwingUtilities.invokeLater { Casting.extend(more) }
        return
    }
    val player = Player.mpv ?: return
    // The in-memory queue is extended first, then mpv gets one loadfile append per song, in the
    // same order.
    Player._queue.value = Player._queue.value + more
    for (song in more) {
        player.command(*arrayOf("loadfile", Player.where(song), "append"))
    }
    Player.keep()
    if (retuned) { // jump to the first new song if it lands past [index]
        val start = Player._queue.value.indexOfFirst { it.id == more.first().id }
        if (start > index) SwingUtilities.invokeLater { Player.jump(start) }
    }
}
