/*
 * Keeps the picked row ids as a set flow plus an anchor id. ctrl and shift each replace the whole
 * set, so collectors see every change.
 */
package app.ink.music

import kotlinx.coroutines.flow.MutableStateFlow

// The multi-selection of a list: Ctrl+click toggles one, Shift+click takes the range
// since the anchor.
object ListPicking {
    val picked = MutableStateFlow<Set<String>>(emptySet())
    @Volatile var anchor: String? = null

    fun ctrl(id: String) {
        picked.value = if (id in picked.value) picked.value - id else picked.value + id
        anchor = id
    }

    // the range from the anchor (or the clicked row when there is no anchor); when either
    // is missing from the order, the click toggles the row instead
    fun shift(order: List<String>, id: String) {
        val a = order.indexOf(anchor ?: id); val b = order.indexOf(id)
        if (a < 0 || b < 0) return ctrl(id)
        // Shift only adds to the picks. With order [a,b,c,d], anchor b and a click on d, the rows
        // b, c and d join the earlier picks.
        picked.value = picked.value + order.subList(minOf(a, b), maxOf(a, b) + 1)
        // the anchor stays
    }

    /**
     * The anchor is kept.
     */
    fun clear() { picked.value = emptySet() }
}
