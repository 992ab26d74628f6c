/*
 * Compose desktop pieces for the app's desk: a density wrapper, a tray icon and a mini-player
 * window. Each collects a StateFlow (Size.chosen, Tucked.keep, Player.now, Mini.on), so it
 * recomposes on change and returns early, showing nothing, when its flag is off. MiniWindow draws
 * its content inside Sized so the mini-player follows the chosen scale.
 */
package app.ink.music

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.Tray
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.rememberWindowState

/** Small 6×6 glyphs, '#' is ink: an arrow out to the top-right corner,
 *  and one pointing down to the bottom-right. */
private val OPEN = listOf(
    "..####",
    "....##",
    "...#.#",
    "..#..#",
    ".#....",
    "#.....",
)

/**
 * Same rows as OPEN in reverse order, so the glyph is OPEN flipped top to bottom.
 */
private val SHRINK = listOf(
    "#.....",
    ".#....",
    "..#..#",
    "...#.#",
    "....##",
    "..####",
)

/** Shows the content at the chosen size: the density is scaled by it,
 *  the font scale is kept as it is. */
@Composable
fun Sized(content: @Composable () -> Unit) {
    val chosen by Size.chosen.collectAsState()
    val here = LocalDensity.current
    // With a base density of 2.0 and a factor of 1.25, the new density is 2.5, so dp and sp sizes
    // grow by a quarter; the user's font scale still applies on top.
    CompositionLocalProvider(
        LocalDensity provides Density(
            density = here.density * Size.of(chosen),
            fontScale = here.fontScale
        ),
        content = content
    )
}

// ══════════════════════════════════════════════════════════════════════
// tucked away
// ══════════════════════════════════════════════════════════════════════

/** The tray icon, shown only while the desk is tucked away. Its tooltip
 *  names the song playing, if any. */
@Composable
fun ApplicationScope.InkTray() {
    val keep by Tucked.keep.collectAsState()
    if (!keep) return
    val now by Player.now.collectAsState()
    // Copied to a local because a delegated property cannot be smart cast, and the tooltip and
    // menu both test it for null.
    val n = now
    Tray(
        icon = inkIcon,
        tooltip = (n?.let { it.song.title + " · " + it.song.artist } ?: "ink music"),
        onAction = remember { { Tucked.back() } }, // the tray's action brings the desk back
        menu = {
            if (n != null) Item(n.song.title + " · " + n.song.artist, enabled = false, onClick = {})
            Item("Back to ink music", onClick = { Tucked.back() })
        },
    )
}

// ══════════════════════════════════════════════════════════════════════
// mini-player
// ══════════════════════════════════════════════════════════════════════

/** The mini-player: a small undecorated window that stays on top, sized
 *  by the chosen size and placed where Mini keeps it. */
@Composable
fun MiniWindow() {
    val on by Mini.on.collectAsState()
    if (!on) return
    // With a factor of 1.5 this is 660×192 dp.
    val size = DpSize(440.dp, 128.dp) * Size.of(Size.chosen.value)
    // Position and size are only initial values here, so later changes to them do not move or
    // resize an open window.
    val state = rememberWindowState(position = Mini.at(), size = size)
    Window(
        onCloseRequest = remember { { Mini.close() } },
        state = state,
        resizable = false,
        alwaysOnTop = true,
        title = "ink music",
        icon = inkIcon,
        undecorated = true,
    ) { Sized { MiniPlayer(state) } }
}
