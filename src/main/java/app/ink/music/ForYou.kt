/*
 * Builds a daily feed: items with negative taste or with tired at or below zero are dropped. The
 * rest are split at NEAR into near and far lists. Each list is sorted by its own weighted score
 * plus jitter, times tired. The two lists are then merged so that far items take set positions in
 * every run of ten.
 */
package app.ink.music

import kotlin.math.roundToInt
import kotlin.random.Random

/** Sorts items by taste, then mixes in less familiar ones at a few fixed slots of every ten. */
object ForYou {
    const val NEAR = 0.20
    const val STRETCH = 0.30

    data class Placed<T>(val item: T, val stretch: Boolean)

    fun <T> order(items: List<T>, taste: (T) -> Double, picked: (T) -> Double, fresh: (T) -> Double, tired: (T) -> Double, day: Long, stretch: Double = STRETCH): List<Placed<T>> {
        /**
         * The seed depends on the day and the list size, so the jitter and the final order repeat
         * for the same inputs within a day.
         */
        val rng = Random((day * 31) + items.size)
        val jitter = items.associateWith { rng.nextDouble() * 0.08 }
        val shown = items.filter { taste(it) >= 0.0 && tired(it) > 0.0 }
        val near = shown.filter { taste(it) >= NEAR }
            .sortedByDescending { (0.55 * taste(it) + 0.30 * picked(it) + 0.15 * fresh(it) + jitter.getValue(it)) * tired(it) }
        val far = shown.filter { taste(it) < NEAR }
            .sortedByDescending { (0.60 * picked(it) + 0.40 * fresh(it) + jitter.getValue(it)) * tired(it) }
        val out = ArrayList<Placed<T>>(shown.size)
        var i = 0; var j = 0
        val many = if (stretch <= 0.0) 0 else (stretch * 10).roundToInt().coerceIn(1, 5)
        // Positions within each block of ten that prefer a far item.
        val slots = (1..many).map { it * 10 / (many + 1) }.toSet()
        while (i < near.size || j < far.size) {
            val slot = out.size % 10
            val wantFar = slot in slots
            if (wantFar && j < far.size || i >= near.size) out += Placed(far[j++], true) else out += Placed(near[i++], false)
        }
        return out
    }
}
