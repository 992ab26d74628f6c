package app.ink.music

/** Entries ordered by total listened ms, most first. */
internal val <K> Iterable<Map.Entry<K, List<History.Heard>>>.mostHeardEntriesFirst: List<Map.Entry<K, List<History.Heard>>>
    get() = sortedByDescending { e -> e.value.sumOf { it.ms } }
