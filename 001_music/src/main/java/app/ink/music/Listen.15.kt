/*
 * Shows the offline state of a song list as a progress label, an "offline" toggle or a "keep
 * offline" action. The kept set and keeping map are collected from Offline as Compose state, so
 * the label redraws as they change.
 */
package app.ink.music

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay

// Offers keeping the keepable songs offline and shows the progress while they are being kept.
@Composable
fun KeepOffline(songs: List<Song>) {
    // The filter reruns only when songs changes, and nothing is drawn when no song is keepable.
    val keepable = remember(songs) { songs.filter { Offline.keepable(it) } }
    if (keepable.isEmpty()) return

    val kept by Offline.kept.collectAsState()
    val keeping by Offline.keeping.collectAsState()
    val here = keepable.count { it.id in kept }
    val coming = keepable.filter { it.id in keeping }
    // "remove it" asks for confirmation, which resets after three seconds
    var sure by remember { mutableStateOf(false) }
    LaunchedEffect(sure) {
        if (sure) { delay(3_000); sure = false }
    }

    when {
        coming.isNotEmpty() -> {
            // Songs with no keeping entry add 0. Example: 4 keepable, 1 kept, two at 0.5 and 0.25
            // gives (0.75 + 1) / 4 ≈ 0.44.
            val fraction =
                (coming.sumOf { (keeping[it.id] ?: 0f).toDouble() }.toFloat() + here) /
                keepable.size
            Box {
                BasicText(
                    "keeping $here of ${keepable.size}",
                    style = pixel(14.sp, Ink.dim),
                )
                BasicText(
                    "keeping $here of ${keepable.size}",
                    modifier = Modifier.drawWithContent {
                        // This full-ink copy is cut to that fraction of its width over the dim
                        // copy, so the label fills from left to right.
                        clipRect(right = size.width * fraction) { this@drawWithContent.drawContent() }
                    },
                    style = pixel(14.sp),
                )
            }
        }
        // This is reached only when nothing is being kept.
        here == keepable.size -> Word(
            if (sure) "remove it" else "offline",
            style = pixel(14.sp),
            gap = 8.dp,
        ) {
            // The first tap arms the confirmation, and a second tap before the reset removes every
            // keepable song.
            if (sure) {
                Offline.remove(keepable)
                sure = false
            } else {
                sure = true
            }
        }
        else -> Word(
            "keep offline",
            style = pixel(14.sp, Ink.mid),
            gap = 8.dp,
        ) { Offline.keep(keepable) }
    }
}
