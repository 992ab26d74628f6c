/*
 * Writes home's keepable files into a zip that starts with a marker entry, and puts such a zip
 * back. save walks home and stores each kept file under ROOT by its path relative to home. restore
 * reads every entry into memory before writing anything, so a marker anywhere in the zip decides
 * whether anything is written.
 */
package app.ink.music

import java.awt.FileDialog
import java.awt.Frame
import java.io.File
import java.time.LocalDate
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream
import kotlin.system.exitProcess

/**
 * Home's contents as one zip, and one zip put back.
 *
 * Some of home is left behind: the names in [left], the updater's `.part` files, and any file larger than [MOST].
 *
 * Restoring one is the careful half. A backup's names are not ours to obey: a name climbing out of home is not
 * written.
 */
object Backup {

    private const val MARK = "ink-music-backup"
    private const val ROOT = "computer/"

    /** The largest file kept. */
    private const val MOST = 8 * 1024 * 1024L

    /** Home's names, held off the zip whatever size they turn out to be. */
    private val left = setOf("offline", "podcasts", "extensions-ahead", "extensions-whole", "ink.log", "update", "updates")

    /** Whether a file belongs in the zip. */
    private fun kept(f: File) = f.name !in left && !f.name.endsWith(".part") && f.length() <= MOST

    fun name() = "ink-music-computer-backup-${LocalDate.now()}.zip"

    /** Home's whole keepable contents into [to] as a zip — a backup you could carry off and over. */
    fun save(to: File): Int {
        val home = Home.dir
        var n = 0
        ZipOutputStream(to.outputStream().buffered()).use { z ->
            z.putNextEntry(ZipEntry(MARK))
            z.write("computer".toByteArray())
            z.closeEntry()
            // onEnter prunes a directory named in left along with everything beneath it, though
            // home itself is always entered; kept then drops single files, such as a top-level
            // "ink.log".
            home.walkTopDown().onEnter { it == home || it.name !in left }.filter { it.isFile && kept(it) }.forEach { f ->
                z.putNextEntry(ZipEntry(ROOT + f.relativeTo(home).invariantSeparatorsPath))
                f.inputStream().use { it.copyTo(z) }
                z.closeEntry()
                n++
            }
        }
        return n
    }

    sealed interface Back { data class Done(val files: Int) : Back; data object NotOurs : Back; data object Phone : Back }

    /** Put a zip's contents back into home — only if it is one of ours ([save]'s, on this kind of storage). */
    fun restore(from: File): Back {
        val home = Home.dir.canonicalFile
        val got = mutableListOf<Pair<File, ByteArray>>()
        var ours = false
        var phone = false
        ZipInputStream(from.inputStream().buffered()).use { z ->
            generateSequence { z.nextEntry }.forEach { e ->
                if (e.name == MARK) ours = true
                else if (!e.isDirectory) {
                    // A file entry outside ROOT marks the zip as coming from another kind of
                    // storage; it is noted but never written.
                    if (!e.name.startsWith(ROOT)) phone = true
                    else {
                        val f = File(home, e.name.removePrefix(ROOT)).canonicalFile
                        // Canonicalising resolves "..", so "computer/../x" lands beside home and
                        // is dropped; the trailing separator stops home itself and a sibling like
                        // "home2" from passing the test.
                        if (f.path.startsWith("${home.path}${File.separator}")) got += f to z.readBytes()
                    }
                }
            }
        }
        return when {
            !ours -> Back.NotOurs
            // Otherwise Done is returned even when nothing was taken, so a marked zip of only
            // skipped names yields Done(0).
            got.isEmpty() && phone -> Back.Phone     // a phone's backup names nothing of a computer's, and there is nothing here to do
            else -> {
                // Parents are made first, because save writes no directory entries and restore
                // skips any it meets.
                got.forEach { (f, b) -> f.parentFile?.mkdirs(); f.writeBytes(b) }
                Back.Done(got.size)
            }
        }
    }

    /** Quits the program. */
    fun end(): Nothing {
        exitProcess(0)
    }

    /** Asks for a file to save a backup to, or to restore one from; null when the dialog is cancelled. */
    fun choose(saving: Boolean): File? {
        val d = FileDialog(null as Frame?, if (saving) "Save a backup" else "Put a backup back", if (saving) FileDialog.SAVE else FileDialog.LOAD)
        if (saving) d.file = name()
        d.isVisible = true
        // A name saved without ".zip" gets it added, so "mine" becomes "mine.zip".
        return d.file?.let { File(d.directory, if (saving && !it.endsWith(".zip")) "$it.zip" else it) }
    }
}
