/*
 * Suspend block for a coroutine scope that resolves one set track to a Song, or null.
 */
package app.ink.music

import kotlinx.coroutines.CoroutineScope

// Looks the set track up on YouTube by its title and artist.
private class SetSleeveSongLookup(private val t: SetTracks.Track) : suspend (CoroutineScope) -> Song? {
    override suspend fun invoke(scope: CoroutineScope): Song? = YouTube.find(t.title, t.artist)
}
