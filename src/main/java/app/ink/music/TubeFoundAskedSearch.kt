/*
 * Searches YouTube for the typed text, including albums; failures reach the caller.
 */
package app.ink.music

private class TubeFoundAskedSearch(private val text: String) {
    suspend operator fun invoke(): TubeFound =
        YouTube.search(text, all = true) ?: error("youtube couldn't search \"$text\"")
}
