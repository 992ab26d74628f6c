/*
 * Builds a plain-text report, one section per line, from the app's global state objects, read at
 * the moment of the call. The sections always come in the same order: version, platform, settings,
 * account, sync, then an optional crash block and the log tail. Only the crash lines go through
 * `Log.scrub` here.
 */
package app.ink.music

import java.time.Instant
import java.util.Locale

/**
 * A plain-text diagnostic report: version, platform, the settings that matter,
 * the account and sync state, the last crash (scrubbed) and the end of the log.
 */
object Report {
  fun text(): String = buildString {
    // THE PLATFORM, because a crash you can't place is half a report
    appendLine("ink music ${Keys.version.ifEmpty { "from the source" }}${if (Keys.build.isNotEmpty()) " (${Keys.build})" else ""}")
    // Platform details come from JVM system properties, with the default locale added at the end.
    appendLine("${System.getProperty("os.name")} ${System.getProperty("os.version")} (${System.getProperty("os.arch")}), Java ${System.getProperty("java.version")}, ${Locale.getDefault()}")
    // THE SETTINGS THAT CHANGE WHAT ANY "IT" MEANS
    appendLine("transitions ${Crossfade.mode.value}, shuffle ${if (Player.shuffle.value) "on" else "off"}, repeat ${Player.repeat.value}")
    // THE ACCOUNT, and what the page last understood of it: state and counts
    // only, nothing of the account itself
    appendLine("youtube music: ${when { TubeAccount.who.value == null -> "not signed in"
      TubeAccount.stale.value -> "answered as signed out"
      else -> "signed in" }}, ${TubeAccount.playlists.value.size} lists, ${TubeAccount.liked.value.size} liked${TubeAccount.problem.value?.let { "; last read: $it" } ?: ""}")
    // THE SYNC SIDE, shape only
    appendLine("phones paired ${SyncHub.peers.value.size}, songs here ${Library.songs.value.count { !it.server }}, a server ${if (Server.account.value != null) "yes" else "no"}")
    // THE LAST CRASH, if there is one
    val crash = Crash.file.takeIf { it.exists() }
    // The crash block appears only when the file exists. If reading it fails, only its header is
    // written.
    if (crash != null) {
      appendLine()
      // The time is the file's modification time, printed by `Instant` in ISO-8601 UTC.
      appendLine("--- the last crash (${Instant.ofEpochMilli(crash.lastModified())}) ---")
      // scrubbed line by line: a crash trace may carry something it shouldn't
      runCatching { crash.readLines().take(30) }.getOrDefault(emptyList()).forEach { appendLine(Log.scrub(it)) }
    }
    appendLine()
    appendLine("--- the end of ink.log ---")
    // The last 150 log lines are appended as `Log.tail` returns them.
    Log.tail(150).forEach { appendLine(it) }
  }
}
