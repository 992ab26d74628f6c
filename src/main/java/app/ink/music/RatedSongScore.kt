/*
 * Scores a song by adding a Gems bonus to its radio score.
 */
package app.ink.music

import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

/** The radio score plus the bonus from the song's heard data, looked up while holding a permit. */
private class RatedSongScore(
    private val song: Song, private val radio: Float, private val asking: Semaphore,
) {
    /**
     * The permit covers only the Gems lookup; the sum is computed after release.
     */
    suspend operator fun invoke(): Pair<Song, Float> = song to (radio + asking.withPermit {
        Gems.bonus(Gems.heard(song.title, song.artist, LastFm.key))
    })
}
