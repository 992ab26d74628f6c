/*
 * Searches YouTube for query, including albums; any failure reaches the caller.
 */
package app.ink.music

private class TubeFoundAlsoSearch(private val query: String) {
    suspend operator fun invoke(): TubeFound =
        YouTube.search(query, all = true) ?: error("youtube couldn't search \"$query\"")
}
