/*
 * Produces seeded shuffles. A shared seed lives in a StateFlow, and `of` sorts a list by a mixed
 * hash of each item's key with a given seed.
 */
package app.ink.music

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import java.util.Random

/**
 * Random order decided by a seed: sorting by each item's key hashed with
 * one shared seed is deterministic for the same seed (repeated calls
 * produce the same list) but changes when the seed changes.
 */
object Order {
    /**
     * The current seed, replaced by `reshuffle`. A StateFlow, so a new
     * seed can be observed.
     */
    private val _seed = MutableStateFlow(Random().nextLong())
    val seed: StateFlow<Long> = _seed
    /**
     * `of` does not read this itself; callers pass `seed.value` in.
     */
    fun reshuffle() { _seed.value = Random().nextLong() }

    /**
     * Same seed + same key set -> same order, every time. A splitmix64
     * finalizer on top of the key's plain hashCode, so different seeds
     * produce different orderings.
     */
    fun <T> of(list: List<T>, seed: Long, key: (T) -> String): List<T> = list.sortedBy { item ->
        var z = (key(item).hashCode().toLong() xor seed)
        // Equal key strings, or strings whose hashCode collides, get the same sort value. Because
        // sortedBy is stable, such ties keep their input order.
        z = (z xor (z ushr 30)) * -0x40a7b892e31b1a47L
        z = (z xor (z ushr 27)) * -0x6b2fb644ecceee15L
        (z xor (z ushr 31))
    }
}
