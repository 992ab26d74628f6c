/*
 * Wraps YourExtensions so callers never pass the home directory, track details or chosen quality
 * themselves. A song must pass asks and anyOn before stream reaches the core. askAhead runs the
 * same request with ahead set on one background thread and then calls keepAhead. songOf maps
 * player URLs back to songs.
 */
package app.ink.music

import java.net.URLDecoder
import java.util.concurrent.Executors

/**
 * App-side glue around [YourExtensions]: it supplies the home directory,
 * the library, the queue and the chosen quality.
 */
object Extensions {
    private val core = YourExtensions { Log.d("extension $it") }

    val sources get() = core.sources
    val said get() = core.said

    @Volatile private var started = false

    /**
     * Only the first call starts the core; later calls do nothing.
     */
    fun start() {
        if (!started) { started = true; core.start(Home.dir) }
    }

    fun refreshSaid() = core.refreshSaid(Home.dir)

    fun clean(url: String) = YourExtensions.clean(url)

    fun add(url: String, name: String) = core.add(Home.dir, url, name)

    fun edit(old: String, url: String, name: String) = core.edit(Home.dir, old, url, name)

    fun turn(url: String, on: Boolean) = core.turn(Home.dir, url, on)

    fun remove(url: String) = core.remove(Home.dir, url)

    val lossless get() = core.lossless

    fun anyOn() = core.anyOn(Home.dir)

    /** Who answered this id, or empty. */
    fun by(s: Song) = core.by(s.id).orEmpty()

    /** Whether an extension may be asked for this song: remote tracks only,
     *  never stations or episodes. */
    fun asks(s: Song) = (s.tube || s.server) && !s.station && !s.episode

    /** The address an extension gives for this song. Only non-null when the
     *  song can be asked for and an extension is on. */
    fun stream(s: Song, ahead: Boolean = false): String? {
        if (!asks(s) || !anyOn()) return null
        // The Track is given the song id without its first character, and quality is the chosen
        // value converted to Int.
        return core.stream(Home.dir, s.id,
            YourExtensions.Track(s.title, s.artist, s.album, s.duration, s.id.drop(1)), Quality.chosen.value.toInt(), ahead)
    }

    /** Whether an extension has answered for this song. */
    fun answered(s: Song) = core.answered(Home.dir, s.id)

    /** Work out which queue entry a player URL points at. Looks in the queue
     *  first, then in the library. */
    fun songOf(url: String, queue: List<Song>): Song? {
        val id = when {
            url.startsWith("ytm://") -> "y" + url.removePrefix("ytm://")
            "/rest/stream" in url -> {
                val raw = Regex("""[?&]id=([^&]+)""").find(url)?.groupValues?.get(1) ?: return null
                "n" + URLDecoder.decode(raw, "UTF-8")
            }
            else -> return null
        }
        return queue.find { it.id == id } ?: Library.song(id)
    }

    /** One at a time, on a daemon thread of its own. */
    private val ahead = Executors.newSingleThreadExecutor { r ->
        Thread(r, "ink-ext-ahead").apply { isDaemon = true }
    }

    /** Ask for a song's stream ahead of time, unless it is already offline;
     *  failures are ignored. */
    fun askAhead(s: Song?) {
        if (s == null || !asks(s) || Offline.file(s.id) != null || !anyOn()) return
        // Requests queue one behind another on that thread, so the caller never waits for them.
        ahead.execute {
            // keepAhead is called only when stream returned an address.
            runCatching { if (stream(s, true) != null) core.keepAhead(Home.dir, s.id) }
        }
    }
}
