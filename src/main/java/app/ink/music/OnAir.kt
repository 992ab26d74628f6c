/*
 * Watches what a station reports as playing. nts polls the NTS live API once a minute and writes
 * the current show into Player.onAir. parse turns a raw stream title into a Said of title and
 * artist. Only one poll runs at a time, held in asking, and starting another cancels the last.
 */
package app.ink.music

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject

/** Reads what a radio station says is on air: stream titles, and the show on NTS. */
object OnAir {
    /**
     * heard marks a title taken from the stream itself; a show name from NTS is added to such a
     * Said instead of replacing it.
     */
    data class Said(val title: String, val artist: String?, val heard: Boolean = false, val show: String? = null)

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    @Volatile private var asking: Job? = null

    /** NTS channels 1 and 2. */
    fun isNts(id: String) = id == "snts1" || id == "snts2"

    /** The show on air right now. This asks NTS once a minute and reads its "now",
     *  until the station is no longer the one playing. */
    fun nts(id: String) {
        // Any other id returns here, before the running poll is touched.
        val channel = when (id) { "snts1" -> "1"; "snts2" -> "2"; else -> return }
        asking?.cancel()
        Player.onAir.value = null
        asking = scope.launch {
            while (true) {
                runCatching {
                    val r = JSONObject(Curation.get("https://www.nts.live/api/v2/live"))
                        .getJSONArray("results")
                    for (i in 0 until r.length()) {
                        val ch = r.getJSONObject(i)
                        if (ch.optString("channel_name") != channel) continue
                        val show = ch.optJSONObject("now")?.optString("broadcast_title")
                            ?.let(::unescape)?.trim().orEmpty()
                        // Writes only while this station, or nothing, is playing; a failed request
                        // or malformed reply is caught by runCatching and tried again a minute
                        // later.
                        if (show.isNotEmpty() && (Player.now.value?.song?.id ?: id) == id)
                            Player.onAir.value = Player.onAir.value?.takeIf { it.heard }?.copy(show = show) ?: Said(show, null)
                    }
                }
                delay(60_000)
                // This is checked after the wait, so the loop ends within a minute of another song
                // or station starting.
                if (Player.now.value?.song?.id != id) break
            }
        }
    }

    /** Decodes numeric and the common named HTML entities. */
    fun unescape(t: String) = t.replace(Regex("&#(\\d+);")) { it.groupValues[1].toInt().toChar().toString() }
        .replace("&quot;", "\"").replace("&lt;", "<").replace("&gt;", ">").replace("&apos;", "'").replace("&amp;", "&")

    /** What the stream title says is playing, or null for a station ID, an info notice or an offline message. */
    fun parse(raw: String, station: String): Said? {
        val s = raw.trim().removeSuffix(".mp3").trim()
        val up = s.uppercase()
        if (!s.any { it.isLetterOrDigit() } || "THIS STATION WILL" in up || "NOW PLAYING INFO" in up || up.endsWith("OFFLINE")) return null
        // «"Title" by Artist on Label», or the same with "von" and "auf"
        Regex("^\"(.+)\" (?:by|von) (.+?)(?: (?:on|auf) .+)?$").find(s)?.let { return Said(it.groupValues[1], it.groupValues[2]) }
        // With no dash the whole text is the title, while "Artist - Title" gives Said("Title",
        // "Artist").
        val i = s.indexOf(" - ").takeIf { it >= 0 } ?: return Said(s, null)
        val a = s.substring(0, i).trim(); val b = s.substring(i + 3).trim(' ', '-')
        // The station's first word is used only when it is longer than two letters: for station
        // "Radio One" the title "Radio One - Hits" yields Said("Hits", null).
        val st = station.substringBefore(' ').lowercase()
        return when {
            b.isEmpty() -> Said(a, null)                                              // nothing left to find
            a.isEmpty() || st.length > 2 && a.lowercase().startsWith(st)              // the station's own name
                || a.lowercase() in setOf("live now", "archive") -> Said(b, null)     // a placeholder, not an artist
            else -> Said(b, a)
        }
    }
}
