/*
 * Fetches YouTube videos for query, returning an empty list on any failure.
 */
package app.ink.music

private class TubeVideosAlsoSearch(private val query: String) {
    suspend operator fun invoke(): List<Song> =
        try {
            YouTube.videos(query)
        } catch (_: Throwable) {
            emptyList()
        }
}
