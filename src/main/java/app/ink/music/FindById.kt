/*
 * Looks up a song by its id by delegating to YouTube.byId.
 */
package app.ink.music

fun findById(id: String): Song? {
    return YouTube.byId(id)
}
