/*
 * Sends the playing song's id through asked when the bare Songs tab shows; otherwise opens its
 * album, skipping stations, episodes and songs without an album.
 */
package app.ink.music

import kotlinx.coroutines.flow.MutableSharedFlow

/** Jump where the song lives — Songs highlights it, anything else opens its album. */
object GoToPlaying {
    val asked = MutableSharedFlow<String>(extraBufferCapacity = 1)

    fun go(s: Song) {
        when {
            Nav.place == "songs" && Nav.pages.isEmpty() -> asked.tryEmit(s.id)
            s.album.isNotEmpty() && !s.station && !s.episode -> Nav.open(Page.Record(s.albumId, s))
        }
    }
}
