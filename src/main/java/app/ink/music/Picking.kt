/*
 * Implements multi-selection for click, ctrl+click and shift+click. `picked` is the observable
 * selection, and `anchor` and `base` carry state between calls. Songs are matched by id.
 */
package app.ink.music

import kotlinx.coroutines.flow.MutableStateFlow

object Picking {
    val picked = MutableStateFlow<List<Song>>(emptyList())

    // `anchor`: shift+click's origin. `from` and `ctrl` move it; `shift`
    // only sets it when there is none yet.
    @Volatile var anchor: Song? = null
    // shift+click's baseline: what was selected when the run began. Each
    // shift replaces the selection with this baseline plus its own range,
    // rather than adding on top of whatever `picked` holds now.
    @Volatile private var base: List<Song> = emptyList()

    fun toggle(s: Song) {
        // Removes every entry with that id, or appends `s` when it is absent.
        picked.value = if (picked.value.any { it.id == s.id }) picked.value.filterNot { it.id == s.id }
        else picked.value + s
    }

    fun from(s: Song) { anchor = s; base = emptyList() } // a fresh origin with an empty baseline

    /**
     * Ctrl/Cmd + click: toggle `s` without touching siblings and make it
     * the anchor. With nothing picked yet, the lone selection
     * (Selected.id) is toggled in first when it is the anchor and not `s`.
     *
     * `base` becomes what the ctrl+click produced (after the toggle), so a
     * later `shift` keeps this ctrl+click's result.
     */
    fun ctrl(s: Song) {
        if (picked.value.isEmpty()) {
            val selected = Selected.id
            // Example: picked is empty, Selected.id is X, anchor has id X, and the user
            // ctrl-clicks Y. X is toggled in, then Y, giving [X, Y].
            val seed = if (selected != null && selected != s.id) selected else null
            if (seed != null) anchor?.takeIf { it.id == seed }?.let { toggle(it) }
        }
        toggle(s)
        anchor = s
        base = picked.value
    }

    /** Shift + click: replace the selection with `base` plus the anchor..`to` range in `order`. */
    fun shift(order: List<Song>, to: Song) {
        val a = anchor ?: to.also { anchor = it; base = picked.value } // no anchor yet: start here
        val i = order.indexOfFirst { it.id == a.id }
        val j = order.indexOfFirst { it.id == to.id }
        if (i < 0 || j < 0) { toggle(to); return } // anchor or `to` not in `order`: plain toggle
        // Example: order is [A,B,C,D], anchor is D (3), `to` is B (1), base is [A]. The result is
        // [A,B,C,D], and distinctBy keeps each id's first occurrence.
        picked.value = (base + order.subList(minOf(i, j), maxOf(i, j) + 1)).distinctBy { it.id }
    }

    fun clear() { picked.value = emptyList(); base = emptyList() } // leaves `anchor` alone
}
