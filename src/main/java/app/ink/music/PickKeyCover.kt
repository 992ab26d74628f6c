package app.ink.music

/** The pick's key paired with its cover. */
fun pickKeyCover(p: Curation.Pick): Pair<String, String?> =
    Curation.key(p) to Curation.cover(p.title, p.artist, p.record)
