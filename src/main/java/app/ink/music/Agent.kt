package app.ink.music

/** User-Agent string sent with HTTP requests. */
const val AGENT = "ink music/0.1 (+https://app.example; contact@app.example)"
