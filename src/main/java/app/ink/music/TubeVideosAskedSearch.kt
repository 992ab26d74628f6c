/*
 * Fetches YouTube videos for the typed text; any failure gives an empty list.
 */
package app.ink.music

private class TubeVideosAskedSearch(private val text: String) {
    suspend operator fun invoke(): List<Song> =
        try {
            YouTube.videos(text)
        } catch (_: Throwable) {
            emptyList()
        }
}
