package app.ink.music

/** An artist. */
data class TubeArtist(
    val name: String,
    val face: String?,           // portrait; null when unknown
    val id: String = "",         // channel id; "" when unknown
)
