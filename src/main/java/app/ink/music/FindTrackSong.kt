package app.ink.music

// find a tracklist track as a playable youtube song (title + artist).
fun findTrackSong(t: SetTracks.Track): Song? = YouTube.find(t.title, t.artist)
