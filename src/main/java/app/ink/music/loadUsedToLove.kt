/*
 * Passes the result of History.read to Discover.usedToLove and returns the resulting mix.
 */
package app.ink.music

suspend fun loadUsedToLove() = Discover.usedToLove(History.read())
