/*
 * Returns null for an unreadable link; a failed YouTube lookup keeps the link's own title and
 * artist.
 */
package app.ink.music

/** Reads a pasted link, taking title and artist from YouTube when the link carries a video id. */
fun resolvePastedLink(raw: String): PastedLink.Found? {
    val found = PastedLink.read(raw) ?: return null
    val id = found.tubeId
    return if (id != null) YouTube.byId(id)?.let { found.copy(title = it.title, artist = it.artist) } ?: found else found
}
