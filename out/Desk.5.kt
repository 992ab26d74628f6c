/*
 * Builds the desktop tray menu and the mini window's body from the current Player.Now, which is
 * null when nothing is loaded, and ties a window listener to the mini window's lifetime. A null
 * value hides the transport items and the sleeve and leaves only the ways back and out. The effect
 * function expects to run inside a disposable effect.
 */
package app.ink.music

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.FrameWindowScope
import androidx.compose.ui.window.MenuScope

/** Pixel glyph of the control that leads back to the main window. */
private val OPEN = listOf("#.....#", ".#...#.", "..#.#..", "...#...", "..#.#..", ".#...#.", "#.....#")

/**
 * Tray menu: transport items while something is loaded, then showing the
 * main window and quitting.
 */
@Composable
private fun trayMenu(n: Player.Now?, tray: MenuScope) {
  if (n != null) {
    // The label comes from n.playing at composition, so a playing track shows "Pause"; either
    // label calls Player::toggle.
    tray.Item(if (n.playing) "Pause" else "Play", onClick = Player::toggle)
    tray.Item("Next", onClick = Player::next)
    tray.Item("Back", onClick = Player::previous)
    tray.Separator()
  }
  tray.Item("Show ink music", onClick = Tucked::back)
  tray.Item("Quit", onClick = ::quit)
}

/**
 * Attaches the window listener to the mini window while it is in the
 * composition and detaches it when the window leaves.
 */
private fun miniWindowEffect(frame: FrameWindowScope, effectScope: DisposableEffectScope): DisposableEffectResult {
  val w = frame.window
  // The same listener instance is kept so onDispose can remove exactly the one added here.
  val lost = MiniWindowLost(w)
  w.addWindowListener(lost)

  return effectScope.onDispose {
    w.removeWindowListener(lost)
  }
}

/** Mini window body: a way back to the main window when nothing plays, else the sleeve. */
@Composable
private fun miniWindowContent(n: Player.Now?) {
  Box(Modifier.fillMaxSize().background(Ink.black).border(1.dp, Ink.line)) {
    // The null case shows placeholder text plus the OPEN glyph, whose click calls Mini.close().
    if (n == null) {
      BasicText("NOTHING PLAYING", Modifier.align(Alignment.CenterStart).padding(start = 16.dp),
        style = headline(18.sp, Ink.dim))
      Pixel(OPEN, "back to the window", Ink.mid, Modifier.align(Alignment.CenterEnd).padding(end = 12.dp)) {
        Mini.close()
      }
    } else {
      MiniSleeve(n)
    }
  }
}
