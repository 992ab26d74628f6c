/*
 * Stores a Pass as JSON in spotify-pass.json inside a given directory; read gives null for a
 * missing, unreadable or fifty-minute-old pass, and write ignores failures.
 */
package app.ink.music

import java.io.File

/** Keeps a pass on disk between runs; a stale one reads as none. */
object SpotifyPassKept {
    private fun file(dir: File) = File(dir, "spotify-pass.json")

    fun write(dir: File, pass: SpotifyCanvas.Pass) {
        runCatching { writeText(file(dir), pass.json()) }
    }

    fun read(dir: File): SpotifyCanvas.Pass? =
        runCatching { SpotifyCanvas.Pass.of(readText(file(dir))) }.getOrNull()
            ?.takeIf { it.fresh }

    fun forget(dir: File) {
        file(dir).delete()
    }
}
