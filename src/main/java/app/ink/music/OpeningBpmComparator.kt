/*
 * Orders song and tempo pairs by TempoMixes.fold of their bpm, highest first, since b's value is
 * passed first.
 */
package app.ink.music

import kotlin.comparisons.compareValues

class OpeningBpmComparator : Comparator<Pair<Song, Tempos.Read>> { override fun compare(a: Pair<Song, Tempos.Read>, b: Pair<Song, Tempos.Read>): Int = compareValues(TempoMixes.fold(b.second.bpm), TempoMixes.fold(a.second.bpm)) }
