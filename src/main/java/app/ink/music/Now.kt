package app.ink.music

/** A snapshot of what is playing. */
data class Now(val song: Song, val title: String, val artist: String, val album: String,
               val duration: Long, val position: Long, val at: Long, val playing: Boolean,
               val moving: Boolean, val index: Int, val count: Int,
               val device: String, val quality: String)
