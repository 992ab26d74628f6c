package app.ink.music

/** Entries ordered by list size, largest first. */
internal val <T> Map<T, List<*>>.dominant: List<Map.Entry<T, List<*>>>
    get() = entries.sortedByDescending { it.value.size }
