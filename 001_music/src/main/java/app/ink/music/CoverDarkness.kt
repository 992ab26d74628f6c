package app.ink.music

/** Is this cover dark? */
suspend fun isDarkCover(c: Cover): Boolean = lightness(c.image) < 0.22f
