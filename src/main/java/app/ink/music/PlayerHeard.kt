/*
 * Both services get the same listen, made from the song and its duration, with the same time.
 */
package app.ink.music

// Report the listen to ListenBrainz and Last.fm.
internal fun heard(s: Song, n: Player.Now, at: Long) {
    val listened = Player.said(s, n.duration)
    ListenBrainz.listened(Home.dir, listened, at)
    LastFm.listened(Home.dir, listened, at)
}
