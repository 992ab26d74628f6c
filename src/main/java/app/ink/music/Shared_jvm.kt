/*
 * Fixes UTF-8 for the JVM text helpers and uses java.nio for raw bytes and moves, so shared code
 * calls them without a charset.
 */
package app.ink.music

import java.io.File

fun File.readText(): String = readText(Charsets.UTF_8)

fun File.writeText(text: String) = writeText(text, Charsets.UTF_8)

fun File.appendText(text: String) = appendText(text, Charsets.UTF_8)

fun File.readLines(): List<String> = readLines(Charsets.UTF_8)

fun File.readBytes(): ByteArray = java.nio.file.Files.readAllBytes(toPath())

/**
 * run { Unit } drops the Path that Files.write returns.
 */
fun File.writeBytes(bytes: ByteArray) = java.nio.file.Files.write(toPath(), bytes).run { Unit }

/** Replace `to` with this file: an atomic move first, then a plain one; false when neither works. */
fun File.moveOver(to: File): Boolean = try {
    java.nio.file.Files.move(toPath(), to.toPath(),
        java.nio.file.StandardCopyOption.REPLACE_EXISTING,
        java.nio.file.StandardCopyOption.ATOMIC_MOVE)
    true
} catch (e: Exception) {
    // This is used when the file system refuses an atomic move.
    runCatching {
        java.nio.file.Files.move(toPath(), to.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING); true
    }.getOrDefault(false)
}
