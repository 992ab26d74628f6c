/*
 * reports a play to the server, ignoring any error.
 */
package app.ink.music

/** fire-and-forget scrobble. failures are ignored */
fun scrobble(a: Server.Account, songId: String, done: Boolean) {
    // drops the n prefix that library ids carry.
    runCatching { Server.call(a, "scrobble", "id" to songId.removePrefix("n"), "submission" to done) }
}
