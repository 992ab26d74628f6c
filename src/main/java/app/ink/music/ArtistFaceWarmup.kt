/*
 * With last = 4, the names of entries 5 through 22 are warmed, and fewer near the list's end.
 */
package app.ink.music

import kotlinx.coroutines.delay

/** After a short pause, warms the faces of the next 18 artists past index [last]. */
private class ArtistFaceWarmup(private val artists: List<ArtistEntry>) {
    suspend operator fun invoke(last: Int) {
        delay(250)
        Artists.warmFaces(artists.drop(last + 1).take(18).map { it.name })
    }
}
