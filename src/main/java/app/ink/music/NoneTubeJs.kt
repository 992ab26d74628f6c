/*
 * Every TubeJs call returns null here, so callers get no token and no solved pair.
 */
package app.ink.music

// A solver that runs no JavaScript and solves nothing.
class NoneTubeJs : TubeJs {
    override fun poToken(id: String): String? = null
    override fun solve(
        playerUrl: String, playerCode: String, sig: String?, n: String?,
    ): Pair<String, String>? = null
}
