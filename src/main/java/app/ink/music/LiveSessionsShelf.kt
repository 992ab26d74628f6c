/*
 * Builds a horizontal shelf of live-session videos. It starts LiveSessions once, ranks the
 * sessions against the user's taste, and turns each kept session into a MusicVideos.Clip. Both
 * lists share indices, so the session and clip at index i describe the same video. The card, its
 * watch word and the menu's watch entry all open Page.Watch with the whole clip list. The listen
 * entries call listenTo.
 */
package app.ink.music

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** A shelf of live sessions: artists the user's taste leans toward come first, then the rest,
 *  with at most one session per artist. */
@Composable
fun LiveSessionsShelf(open: (Page) -> Unit) {
    // The Unit key runs this once when the shelf enters composition, not on every recomposition.
    LaunchedEffect(Unit) { LiveSessions.start() }
    val all = LiveSessions.all.shown { "" to it.artist }
    val taste by Fresh.taste.collectAsState()
    // Ranking reruns only when the session list or the taste changes. distinctBy keeps the first
    // match, so the best-ranked session per artist survives regardless of case: "Bonobo" at 0.5
    // beats "bonobo" at 0.1. The cap of 24 applies after removing duplicates.
    val shown = remember(all, taste) {
        // sessions whose artist scores at least 0.2 with the user's taste rank first, best match on top
        val (near, rest) = all.partition { taste.of(it.artist) >= 0.2 }
        (near.sortedByDescending { taste.of(it.artist) } + rest)
            .distinctBy { it.artist.lowercase() }
            .take(24)
    }
    // Returning early leaves out the section header when nothing qualifies.
    if (shown.isEmpty()) return
    val clips = remember(shown) {
        // The label "full session" becomes "live" on the clip. Every other label passes through
        // unchanged.
        shown.map { MusicVideos.Clip(it.id, if (it.what == "full session") "live" else it.what, it.artist, it.at) }
    }
    Column {
        Section("LIVE SESSIONS", "kexp, tiny desk, colors and more")
        Shelf(shown.size, 300.dp, cover = 16f / 9f) { each ->
            items(shown.indices.toList(), key = { shown[it].id }) { i ->
                val s = shown[i]
                // The index is valid because clips is built from this same shown list.
                val c = clips[i]
                WithMenu({
                    listOf(
                        listOf("watch" to { open(Page.Watch(c, clips)) }, "listen" to { listenTo(c) }),
                        listOf("copy link" to { copyText("https://youtu.be/${c.id}") }),
                    )
                }) {
                    // With indication null, taps show no ripple. The felt wrapper surrounds the
                    // open action.
                    Column(
                        Modifier.width(each).clickable(
                            interactionSource = remember { MutableInteractionSource() },
                            indication = null,
                            onClick = felt { open(Page.Watch(c, clips)) },
                        )
                    ) {
                        VideoFrame(c, Modifier.fillMaxWidth().aspectRatio(16f / 9f))
                        Spacer(Modifier.height(8.dp))
                        // A middle dot separates the session label from its text.
                        UnderCover(s.artist, "${s.what}  \u00b7  ${s.says}")
                        Row(Modifier.padding(top = 4.dp), horizontalArrangement = Arrangement.spacedBy(20.dp)) {
                            Word("watch", pixel(13.sp), touch = 6.dp) { open(Page.Watch(c, clips)) }
                            Word("listen", pixel(13.sp), touch = 6.dp) { listenTo(c) }
                        }
                    }
                }
            }
        }
    }
}
