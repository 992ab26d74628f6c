/*
 * Writes the integer volume as decimal text, for example 65.
 */
package app.ink.music

import java.io.File

// Saves the volume to the home directory, ignoring failures.
internal fun playerVolumeKeep(to: Int) {
    runCatching { Home.write(File(Home.dir, "volume"), to.toString()) }
}
