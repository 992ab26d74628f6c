/*
 * Holds the Spotify pass sent over from the phone, saves it to a file and publishes the usable one
 * through pass. start restores the saved pass; take parses and saves a new one. canvas answers
 * first from SpotifyCanvas's kept answers and only then asks with the held pass. The held value is
 * null whenever no fresh pass exists, or after one is refused. handedAt still follows a stale
 * pass.
 */
package app.ink.music

import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * The Spotify pass handed over from the phone. Only [SpotifyCanvas] ever uses it.
 */
object SpotifyHanded {
    private val file get() = File(Home.dir, "spotify-pass.json")

    private val _pass = MutableStateFlow<SpotifyCanvas.Pass?>(null)
    val pass: StateFlow<SpotifyCanvas.Pass?> = _pass

    /** When the last pass that was taken was handed over. */
    @Volatile var handedAt = 0L
        private set

    /** Loads the canvas cache and the pass saved last time. */
    fun start() {
        SpotifyCanvas.keepIn(File(Home.cache, "spotify-canvas.json"))
        // Read errors are swallowed so start never throws; parsing decides what the text holds.
        val text = try { file.readText() } catch (t: Throwable) { "" }
        SpotifyCanvas.Pass.of(text)?.let {
            handedAt = it.at
            // A stale saved pass still sets handedAt but is not held.
            if (it.fresh) _pass.value = it
        }
    }

    /** Takes a handed pass; one with the bearer already held is ignored. */
    fun take(text: String) {
        val p = SpotifyCanvas.Pass.of(text) ?: return
        // A repeat of the held bearer neither rewrites the file nor moves handedAt.
        if (p.bearer == _pass.value?.bearer) return
        handedAt = p.at
        // Only a fresh pass is held; any pass is still saved.
        _pass.value = p.takeIf { it.fresh }
        // Read access is first removed for everyone and then given back to the owner alone; write
        // errors are ignored.
        try { file.writeText(text); file.setReadable(false, false); file.setReadable(true, true) }
        catch (e: Throwable) {}
        Log.d("spotify passes from the phone")
    }

    /**
     * The canvas for [title]/[artist], null when there is no fresh pass to use
     * or none was found.
     */
    suspend fun canvas(title: String, artist: String): String? = withContext(Dispatchers.IO) {
        if (title.isBlank() || artist.isBlank()) return@withContext null
        // A kept answer is returned as it is.
        val (asked, kept) = SpotifyCanvas.known(title, artist)
        // asked is true once an answer was kept, even a null one, so a known miss is not asked
        // again.
        if (asked) return@withContext kept
        // Freshness is checked again because a held pass can go stale after it was taken.
        val pass = _pass.value?.takeIf { it.fresh } ?: return@withContext null

        val url = try {
            SpotifyCanvas.find(title, artist, pass)
        } catch (t: Throwable) {
            Log.d("canvas: $t")
            // A refused pass is dropped.
            if (t is SpotifyCanvas.Refused) _pass.value = null
            null
        }
        Log.d("canvas for $artist / $title: ${if (url != null) "found" else "none"}")
        url
    }
}
