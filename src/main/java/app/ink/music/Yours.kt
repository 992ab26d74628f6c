package app.ink.music

// Every pooled song as a candidate, in pool order.
internal suspend fun yours(): List<() -> Song> =
    TempoMixes.pool().map { s -> { s } }
