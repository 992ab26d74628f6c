/*
 * Gathers candidate songs, reads each one's tempo through readEach, keeps those whose folded tempo
 * rounds to bpm, and posts progress to _state after every read. Once the read stops, it may chain
 * the kept songs with dj and start them on the Swing thread, then saves the reads.
 */
package app.ink.music

import java.util.ArrayList

import javax.swing.SwingUtilities

import kotlin.math.roundToInt

import kotlinx.coroutines.flow.takeWhile

// Shared engine for the tempo-anchored playlists: it reads the tempo of the
// candidates handed through `candidates`, keeps the songs that match `bpm`
// and plays the kept songs as one chained mix once the read stops.
internal suspend fun tempo(
    title: String,
    bpm: Int,
    candidates: suspend () -> List<() -> Song>,
) {
    // Report the title before the candidates are gathered, so the UI shows
    // progress while the list is still being built.
    _state.value = State(title, bpm, 0, 0, 0, false, false)
    val songs = candidates()

    var blip = false
    var seen = 0
    // Carry every match's read so the chain can order the keepers from the same
    // reads, never paying for a read twice.
    val chosen = ArrayList<Pair<Song, Tempos.Read>>()
    // takeWhile tests before each emission, so after the list reaches MIX_LENGTH the next read
    // ends the flow without being counted.
    readEach(songs, 6) { it() }.takeWhile { chosen.size < MIX_LENGTH }.collect { hit ->
        seen += 1
        // A via hit seen before any match sets blip for good, so no mix is played afterwards.
        if (hit.via && chosen.isEmpty()) blip = true
        // Example: a folded read of 119.6 rounds to 120 and is kept when bpm is 120.
        if (fold(hit.read.bpm).roundToInt() == bpm) {
            chosen.add(hit.song to hit.read)
        }
        _state.value = State(title, bpm, seen, songs.size, chosen.size, chosen.isNotEmpty(), false, chosen.map { it.first })
    }

    // Nothing started during the read: chain the kept songs and play them.
    if (!blip && chosen.isNotEmpty()) {
        val ordered = dj(chosen)
        // The engine lives on the Swing thread; the fill runs on a background
        // coroutine. Cross over and wait for the mix to start.
        SwingUtilities.invokeAndWait { playMix(ordered.map { it.first }) }
        tell(bpm, ordered.first().first.id)
    }
    // Final report: how far the read went, how many candidates there were and
    // which songs were kept.
    _state.value = State(title, bpm, seen, songs.size, chosen.size, chosen.isNotEmpty(), true, chosen.map { it.first })
    // Keep the reads made along the way.
    Tempos.save()
}
