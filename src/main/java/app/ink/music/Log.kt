/*
 * Writes scrubbed lines to ink.log, rotating it into ink.log.1 past 256 KiB, and echoes them to
 * stderr when switched on. d is the entry point; keep scrubs, flattens and collapses repeats under
 * a lock before write appends each line with a timestamp, and tail reads both files back in order.
 */
package app.ink.music

import java.io.File
import kotlin.text.Regex

/**
 * What the desk says, kept in a rotated file for the user to read.
 * Only on a desk started with `-Dink.log` does anything reach the terminal.
 */
object Log {

    /** Debug switch: `-Dink.log` writes to the terminal as well. */
    val on = System.getProperty("ink.log") != null

    fun d(text: String) {
        if (on) System.err.println("ink-cast: $text")
        keep(text)
    }

    private val file by lazy { File(Home.dir, "ink.log") }
    private val before by lazy { File(Home.dir, "ink.log.1") }
    private const val MOST = 256 * 1024L

    private val stamp = java.time.format.DateTimeFormatter.ofPattern("MM-dd HH:mm:ss")
    /**
     * scrub swaps this path for ~ before the patterns run, and only when it is longer than two
     * characters.
     */
    private val home = System.getProperty("user.home") ?: ""
    /**
     * Applied in order: in token=abc123 the name and separator stay and the value becomes ….
     */
    private val private_ = listOf(
        // The value after anything named like a secret is cut.
        Regex("""(?i)\b(SAPISID|__Secure-[\w-]+|SID|HSID|SSID|APISID|LOGIN_INFO|cookie|token|auth|sapisidhash|key|secret|pass(word)?)(["':= ]+)[^;,\s"']+""") to "$1$3…",
        Regex("""(https?://[^/\s"']+)[^\s"']*""") to "$1/…", // hosts stay, paths and queries do not
        Regex("""[\w.+-]+@[\w-]+\.[\w.-]+""") to "…@…",
        Regex("""[A-Za-z0-9_\-]{40,}""") to "…", // long opaque blobs go
        // Public addresses go; private ranges stay.
        Regex("""\b(?!10\.|127\.|192\.168\.|172\.(1[6-9]|2\d|3[01])\.)\d{1,3}(\.\d{1,3}){3}\b""") to "x.x.x.x"
    )
    private var last: String? = null
    private var again = 0

    /**
     * A line seen three times in a row is written once, and the next different line is preceded by
     * a note that it came 2 more times; any failure here is dropped.
     */
    @Synchronized private fun keep(text: String) {
        runCatching {
            // What is kept is scrubbed first, and a line that repeats is
            // counted, not kept again.
            val line = scrub(text)
                .replace('\n', ' ').take(400)
            if (line == last) { again++; return }
            if (again > 0) write("  (the line before, $again more times)")
            last = line; again = 0
            write(line)
        }
    }

    private fun write(line: String) {
        // Past the cap the current file replaces the older one, so at most two files of roughly
        // 256 KiB each are kept.
        if (file.length() > MOST) {
            before.delete(); file.renameTo(before)
        }
        file.appendText("${java.time.LocalDateTime.now().format(stamp)} $line\n")
    }

    /**
     * Strips the home folder, secrets, URL paths, e-mail addresses, long
     * tokens and public addresses from a line.
     */
    fun scrub(s: String): String = private_.fold(
        if (home.length > 2) s.replace(home, "~") else s
    ) { t, (re, with) -> re.replace(t, with) }

    /** The newest lines, for the screen to show. */
    @Synchronized fun tail(lines: Int): List<String> = runCatching {
        ((if (before.exists()) before.readLines() else emptyList()) +
            (if (file.exists()) file.readLines() else emptyList())).takeLast(lines)
    }.getOrDefault(emptyList())
}
