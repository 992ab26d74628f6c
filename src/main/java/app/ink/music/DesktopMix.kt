/*
 * Joins the playing song, its crossfade point and the current mix into one JSON string and writes
 * each new string to a cache file under the home dir. start() checks the platform and the opt-in
 * file once, so creating that file later has no effect until start() runs again. It then launches
 * a collector on an IO scope that nothing here keeps or cancels.
 */
package app.ink.music

import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Publish the playing song and the crossfade state as JSON for another desktop process to read. Linux-only.
 *
 * Off unless `~/.config/ink-music/desktop-mix` exists.
 *
 * Written to a `.part` file and renamed over the target, so a reader never sees a half-written file.
 */
object DesktopMix {
    private val home = System.getProperty("user.home")
    private val asked = File(home, ".config/ink-music/desktop-mix")
    private val out = File(home, ".cache/ink-music/mix.json")

    fun start() {
        if (!Home.linux || !asked.exists()) return
        CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
            // Emits once all three flows have a value, then again whenever any one changes.
            // distinctUntilChanged drops repeated text, so the file is rewritten only when the
            // JSON differs.
            combine(Player.now, Crossfade.point, Crossfade.mixing) { now, point, mix ->
                JSONObject().apply {
                    // When nothing is playing, no song keys are written, and the output may be
                    // just an empty object.
                    if (now != null) {
                        put("title", now.song.title).put("artist", now.song.artist).put("duration", now.duration)
                    }
                    // Only a point that belongs to the song now playing.
                    if (now != null && point != null && point.first == now.song.id) put("point", point.second)
                    // The mix object carries its timing fields plus the title of the song it comes
                    // from.
                    if (mix != null) put("mix", JSONObject()
                        .put("start", mix.start).put("length", mix.length)
                        .put("beatFirst", mix.beatFirst).put("beatPeriod", mix.beatPeriod)
                        .put("from", mix.from.title))
                }.toString()
            }.distinctUntilChanged().collect { text ->
                try {
                    // This creates the cache directory on the first write.
                    out.parentFile.mkdirs()
                    val tmp = File(out.parentFile, "mix.json.part")
                    tmp.writeText(text)
                    // Any thrown error is swallowed, so the collector keeps running after a failed
                    // write.
                    tmp.renameTo(out)
                } catch (_: Throwable) {}
            }
        }
    }
}
