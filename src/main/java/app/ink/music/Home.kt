/*
 * Works out, once per process, a data folder and a cache folder for the current OS, creating both
 * on first use of the object; on Windows it may first move an older cache folder. Writes are
 * handed to Keep.
 */
package app.ink.music

import java.io.File

// Where ink keeps its things. One place, so nothing else has to know how the OS names a folder.
object Home {
    /**
     * The first matching flag wins in the folder choices below, and an OS that matches none uses
     * the XDG branch.
     */
    val mac = System.getProperty("os.name").lowercase().startsWith("mac")
    val linux = System.getProperty("os.name").lowercase().startsWith("linux")
    val windows = System.getProperty("os.name").lowercase().startsWith("windows")

    // DATA — everything that is yours.
    val dir = (when {
        mac -> File(System.getProperty("user.home"), "Library/Application Support/ink music")
        // Without APPDATA the folder lands directly in the home directory.
        windows -> File(System.getenv("APPDATA") ?: System.getProperty("user.home"), "ink music")
        else -> File(System.getenv("XDG_DATA_HOME")
            ?: "${System.getProperty("user.home")}/.local/share", "ink-music")
    }).also { it.mkdirs() }

    // CACHE — only a copy of something, safe to lose. Kept in the platform's cache location,
    // in one folder of our own.
    val cache = (when {
        mac -> File(System.getProperty("user.home"), "Library/Caches/ink music")
        windows -> (System.getenv("LOCALAPPDATA") ?: System.getProperty("user.home")).let { base ->
            // An older install left its cache in the nested "ink music\cache" folder;
            // move it across once if the new folder does not exist yet.
            val now = File(base, "ink\\music")
            val was = File(base, "ink music\\cache")
            // Requiring the new folder to be absent means an existing new cache is never replaced
            // by the old one.
            if (was.isDirectory && !now.exists()) try {
                now.parentFile?.mkdirs(); was.renameTo(now)   // a failed rename is ignored
            } catch (_: Throwable) {}
            // The new path is returned whether or not the move worked, and the mkdirs after the
            // when creates it if missing.
            now
        }
        else -> File(System.getenv("XDG_CACHE_HOME")
            ?: "${System.getProperty("user.home")}/.cache", "ink-music")
    }).also { it.mkdirs() }

    // Writes text to a file through Keep.
    fun write(f: File, text: String) = Keep.write(f, text)
}
