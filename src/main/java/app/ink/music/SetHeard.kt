/*
 * A background loop checks every three seconds for a live DJ set that is being watched or played.
 * It asks SetTracks which positions are due, samples the stream at those positions with Recognize
 * and records each result. Tracks that are found are searched on YouTube and passed to HereLists,
 * and the track at the current position is published through now. TypedLine is a separate
 * composable that reveals its text one character at a time.
 */
package app.ink.music

import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextOverflow
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

/** Recognizes the tracks of a live DJ set that is being watched or played
 *  and records them in SetTracks. */
object SetHeard {
    private val tracks = SetTracks(Home.dir)
    val heard = tracks.heard
    val added = tracks.added

    /** The set's track at the current position, or null when no set plays. */
    val now: MutableStateFlow<SetTracks.Track?> = MutableStateFlow(null)

    /**
     * A song counts as a set only when it comes from YouTube and its album is exactly "live dj
     * set".
     */
    fun isSet(s: Song?): Boolean = s != null && s.album == "live dj set" && s.tube

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    @Volatile private var started = false

    /** Starts the background listener once, unless Local is on. */
    fun start() {
        // Returns without doing anything when Local is on or a loop has already been launched.
        if (started || Local.on) return
        started = true
        scope.launch {
            var last: String? = null
            var url: Pair<String, String>? = null
            while (true) {
                delay(3000)
                val watching = Watching.set.value?.takeUnless { Watching.paused }
                val listening = Player.now.value?.takeIf { it.playing && isSet(it.song) }?.song
                // A watched set takes priority over a played one. Its id gets a "y" prefix, which
                // is stripped again before streaming.
                val video = watching?.first?.let { "y$it" } ?: listening?.id
                if (video == null) {
                    // Tracks are reset only when neither source holds a set and a video was being
                    // followed before. A paused watch or a paused set keeps its state.
                    if (Watching.set.value == null && !isSet(Player.now.value?.song)) {
                        if (last != null) tracks.reset(null)
                        last = null
                        now.value = null
                    }
                    continue
                }
                last = video
                val caught = tracks.due(video, if (watching != null) Watching.at() else Player.position.value, System.currentTimeMillis(), true)
                if (caught.isNotEmpty()) {
                    // Watching supplies its own stream url. Otherwise the url is resolved once per
                    // video and cached in url. If no url is found, the round is skipped.
                    val u = watching?.second ?: run {
                        if (url != null && url!!.first == video) url!!.second
                        else YouTube.stream(video.removePrefix("y"), false, true)?.also { url = video to it }
                    } ?: continue
                    caught.forEachIndexed { k, p ->
                        val t = runCatching { Recognize.at(u, p / 1000.0) }.getOrNull()
                        val got = tracks.found(video, p, t?.title, t?.artist, System.currentTimeMillis(), live = k == caught.lastIndex)
                        // A recognized track is looked up on YouTube and handed to HereLists.
                        if (got != null) {
                            runCatching { YouTube.find(got.title, got.artist) }.getOrNull()?.let { HereLists.fromSet(it) }
                        }
                        // Waits two seconds between recognitions, but not after the last one.
                        if (k < caught.lastIndex) delay(2000)
                    }
                }
                // Publish the track at the current position.
                now.value = tracks.at(if (watching != null) Watching.at() else Player.position.value)
            }
        }
    }
}

// A single line that types out its text one character at a time.
@Composable
fun TypedLine(text: String, style: TextStyle, modifier: Modifier = Modifier) {
    var shown by remember { mutableStateOf("") }
    // Each new text restarts the effect. shown then grows by one character every 28 ms, and it
    // keeps the old text until the first step. An empty text leaves shown unchanged.
    LaunchedEffect(text) { for (i in 1..text.length) { shown = text.take(i); delay(28) } }
    BasicText(shown, modifier = modifier, style = style, overflow = TextOverflow.Ellipsis, maxLines = 1)
}
