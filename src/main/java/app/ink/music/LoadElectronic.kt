/*
 * Moves the curated electronic list into Picks.electronic.
 */
package app.ink.music

/** Publishes the curated electronic list, unless it is empty. */
fun electronic() {
    val e = Curation.electronic()
    // An empty result never clears an earlier list.
    if (e.isNotEmpty()) Picks.electronic.value = e
}
