/*
 * Caps the summed sizeOf of the cached values at max by evicting the least recently used entries.
 */
package app.ink.music

class Lru<K, V>(private val max: Int, private val sizeOf: (V) -> Int) {
    private val map = LinkedHashMap<K, V>(16, 0.75f, true)
    private var size = 0
    @Synchronized operator fun get(key: K): V? = map[key]
    operator fun set(key: K, value: V) = put(key, value)
    @Synchronized fun put(key: K, value: V) {
        map.put(key, value)?.let { size -= sizeOf(it) }
        size += sizeOf(value)
        val it = map.entries.iterator()
        // The new key is skipped, so a single value larger than max stays cached alone.
        while (size > max && it.hasNext()) { val e = it.next(); if (e.key != key) { size -= sizeOf(e.value); it.remove() } }
    }
}
