package app.ink.music

// Default per-item function that always yields null.
private val OnTheAirNullKey: (Any?) -> Nothing? = { _ -> null }
