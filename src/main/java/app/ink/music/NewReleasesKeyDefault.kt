package app.ink.music

/** Default content type: none. */
private val NewReleasesKeyDefault: (Any?) -> Any? = { null }
