/*
 * Builds a play callback: for m = [A, null, B] and i = 2 it plays [A, B] from position 1.
 */
package app.ink.music

private fun PlayFromIndex(m: List<Song?>, i: Int): () -> Unit = {
    // Misses are left out of the queue, so the start position counts only the songs found before i.
    Player.play(m.filterNotNull(), m.subList(0, i).count { it != null })
}
