package app.ink.music

/** The whole listening history for the full history sheet. */
suspend fun readAllHeard(): List<History.Heard> =
    History.read()
