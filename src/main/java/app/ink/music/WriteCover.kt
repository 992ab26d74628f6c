/*
 * Writes the given bytes to the file, replacing any existing contents.
 */
package app.ink.music

import java.io.File

internal suspend fun writeCover(file: File, bytes: ByteArray) {
    file.writeBytes(bytes)
}
