package app.ink.music

/** The part of YouTube that needs JavaScript to be run. Null means "could not". */
interface TubeJs {
    /** (signature?, n?) solved against [playerCode] for [playerUrl]. */
    fun solve(playerUrl: String, playerCode: String, sig: String?, n: String?): Pair<String?, String?>?

    /** A poToken for [id], or null on any failure. */
    fun poToken(id: String): String?
}
