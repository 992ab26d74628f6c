package app.ink.music

/** Default content type for the nested items: none. */
private val NewReleasesNestedKeyDefault: (Any?) -> Any? = { null }
