package app.ink.music

/** Entries ordered by value, highest first. */
internal val <T> Map<T, Double>.byValue: List<Map.Entry<T, Double>>
    get() = entries.sortedByDescending { it.value }
