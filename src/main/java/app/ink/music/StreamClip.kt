package app.ink.music

/** The clip's stream, as MusicVideos gives it for the clip's id. */
suspend fun streamClip(c: MusicVideos.Clip) = MusicVideos.stream(c.id)
