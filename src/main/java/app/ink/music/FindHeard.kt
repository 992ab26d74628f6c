/*
 * Resolves an artist name to setlists in two cached lookups: first an id, then its setlists.
 */
package app.ink.music

import java.io.File

/** Looks up the artist's id, then its setlists; null when no id is found. */
internal fun findHeard(name: String, records: List<String>): Setlists.Heard? {
    val mbid = Socials.id(File(Home.cache, "socials"), name, records) ?: return null
    return Setlists.of(File(Home.cache, "setlists"), mbid)
}
