/*
 * The one writer of kept files. A write goes to a ".part" file beside the target and is then moved
 * over it, so a reader, or a crash midway, never meets a half-written file: it finds the old text
 * or the new. The small read and write helpers beside it are plain UTF-8.
 */
package app.ink.music

import java.io.File
import java.io.IOException
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.StandardCopyOption

object Keep {
    /**
     * Throws when the text can't be written or moved into place; the target then keeps what it had.
     * Synchronized, so two writes of one file never share its part file.
     */
    @Synchronized fun write(f: File, text: String) {
        f.parentFile?.mkdirs()
        val part = File(f.path + ".part")
        part.writeText(text)
        if (!replace(part, f)) { part.delete(); throw IOException("couldn't keep ${f.path}") }
    }

    /**
     * Moves a fully written part file over the target in one step; where the file system can't
     * move atomically it is a plain replacing move. False when the move fails.
     */
    fun replace(part: File, target: File): Boolean = try {
        Files.move(part.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
        true
    } catch (_: AtomicMoveNotSupportedException) {
        runCatching { Files.move(part.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING) }.isSuccess
    } catch (_: IOException) {
        false
    }
}

// A missing file throws, which callers take as "nothing kept yet".
fun readText(f: File): String = f.readText()
fun readLines(f: File): List<String> = f.readLines()
fun writeText(f: File, text: String) = f.writeText(text)
fun appendText(f: File, text: String) = f.appendText(text)
