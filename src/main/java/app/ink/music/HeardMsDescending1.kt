package app.ink.music

/** Entries ordered by total listened ms, most first. */
internal val <K> Map<K, List<History.Heard>>.mostHeardFirst: List<Map.Entry<K, List<History.Heard>>>
    get() = entries.sortedByDescending { e -> e.value.sumOf { it.ms } }
