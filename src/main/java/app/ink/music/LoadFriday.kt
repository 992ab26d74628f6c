/*
 * Moves the curated Friday releases into Picks.friday.
 */
package app.ink.music

/** Publishes this Friday's releases, if there are any. */
fun friday() {
    // A null result leaves Picks.friday unchanged.
    Curation.outThisFriday()?.let { Picks.friday.value = it }
}
