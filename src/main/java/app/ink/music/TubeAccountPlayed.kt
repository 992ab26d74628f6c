/*
 * Reports a playback to InnerTube, ignoring any failure it throws.
 */
package app.ink.music

suspend fun TubeAccount.played(t: InnerTube, s: Song) {
    runCatching { t.played(s.id.removePrefix("y")) }
}
