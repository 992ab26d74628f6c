/*
 * Tries one YouTube lookup: by video id, by song match, else an album search.
 */
package app.ink.music

/** Looks up what a pasted link points at on YouTube, or "none" when nothing is found. */
suspend fun resolveLinkedAlbum(found: PastedLink.Found): Any {
    // Keeps the first listed artist: "A, B" becomes "A".
    val artist = found.artist.substringBefore(", ")
    return when {
        found.tubeId != null -> found.tubeId?.let { YouTube.byId(it) }
        found.kind == PastedLink.Kind.SONG -> YouTube.find(found.title, artist)
        else -> YouTube.search("$artist ${found.title}")?.albums
            ?.firstOrNull { Pipe.same(it.title, it.artist, found.title, artist) }
    } ?: "none"
}
