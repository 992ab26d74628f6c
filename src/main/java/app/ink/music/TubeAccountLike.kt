/*
 * Sends the like through InnerTube.rate; a throw or false result logs and restores liked to before.
 */
package app.ink.music

/** Like or unlike, and restore the previous likes on a refusal. */
suspend fun TubeAccount.like(s: Song, on: Boolean, before: List<Song>, t: InnerTube) {
    if (!runCatching { t.rate(s.id.removePrefix("y"), on) }.getOrDefault(false)) {
        Log.d("youtube: like ${s.id} $on refused")
        liked.value = before
    }
}
