/*
 * Suspends until Picks.read has loaded the picks.
 */
package app.ink.music

/** Reads the picks. */
suspend fun loadPage() {
    Picks.read()
}
