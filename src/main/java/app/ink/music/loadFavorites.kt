/*
 * Supplies the favorites mix and lets any failure propagate to the caller.
 */
package app.ink.music

suspend fun loadFavorites() = Discover.favorites()
