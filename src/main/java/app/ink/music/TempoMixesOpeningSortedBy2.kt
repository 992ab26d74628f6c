package app.ink.music

import kotlin.math.abs

/** Orders read songs by how far their folded tempo lies from [mid], nearest first. */
private class NearTo(private val mid: Double) : Comparator<Pair<Song, Tempos.Read>> {
    /**
     * With mid 120, folded tempos of 118 and 125 give distances of 2 and 5.
     */
    override fun compare(a: Pair<Song, Tempos.Read>, b: Pair<Song, Tempos.Read>) =
        abs(TempoMixes.fold(a.second.bpm) - mid).compareTo(abs(TempoMixes.fold(b.second.bpm) - mid))
}
