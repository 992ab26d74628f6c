/*
 * Announces the song to ListenBrainz, then Last.fm; a throw skips Last.fm.
 */
package app.ink.music

internal suspend fun playerTellPlayingNow(said: ListenBrainz.Said) {
    ListenBrainz.playingNow(Home.dir, said)
    LastFm.playingNow(Home.dir, said)
}
