/*
 * Collects tempo readings from a flow and keeps songs whose bpm passes Tempos.fits against the
 * target, and whose outgoing bpm passes with 0.06. The caller shares the Ref counters and the
 * chosen list, so it sees how many items were read and whether playback began. Each emission also
 * publishes progress through TempoMixes._state.
 */
package app.ink.music

import javax.swing.SwingUtilities
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector

private class TempoCollector(
    private val read: Ref.IntRef,
    private val bpm: Int,
    private val chosen: ArrayList<Pair<Song, Tempos.Read>>,
    private val begun: Ref.BooleanRef,
    private val title: String,
    private val all: List<() -> Song>
) : FlowCollector<Pair<Song, Tempos.Read>?> {
    override suspend fun emit(value: Pair<Song, Tempos.Read>?) {
        // Counts every emission, including nulls and rejected songs.
        read.element++
        val (song, m) = value ?: (null to null)
        // A song id already in chosen is skipped, so no song is added twice.
        if (
            song != null &&
            m != null &&
            m.usable &&
            Tempos.fits(m.bpm, bpm.toDouble()) &&
            Tempos.fits(m.outBpm, bpm.toDouble(), 0.06) &&
            chosen.none { it.first.id == song.id }
        ) {
            chosen += song to m
            // Playback starts with the second match; after that, each new match joins the Player
            // queue.
            if (!begun.element && chosen.size >= 2) {
                val ordered = TempoMixes.dj(chosen)
                // invokeAndWait blocks until the Swing thread has started the mix.
                SwingUtilities.invokeAndWait { TempoMixes.playMix(ordered.map { it.first }) }
                TempoMixes.tell(bpm, ordered.first().first.id)
                begun.element = true
            } else if (begun.element) {
                SwingUtilities.invokeAndWait { Player.add(song) }
            }
        }
        TempoMixes._state.value = TempoMixes.State(title, bpm, read.element, all.size, chosen.size, begun.element, false, chosen.map { it.first })
        // Saves on every 20th read, such as reads 20, 40 and 60.
        if (read.element % 20 == 0) Tempos.save()
    }
}
