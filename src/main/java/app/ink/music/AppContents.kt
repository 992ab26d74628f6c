/*
 * Holds the lambdas for the desktop app's composition, its main window, a sleep timer menu, the
 * pick bar and a footer signature line. The application content provides a crash handler, creates
 * the remembered window state and publishes it to Win.state, then opens the main window with
 * windowContent alongside the mini window and the tray. windowContent configures the AWT window
 * through keyed effects and collects Win.state changes to restyle the window on every resize or
 * move. It then draws the app under the title strips.
 */
package app.ink.music

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.FrameWindowScope
import androidx.compose.ui.window.MenuScope
import androidx.compose.ui.window.LocalWindowExceptionHandlerFactory
import androidx.compose.ui.window.Window
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.filterNotNull

import java.awt.Color
import java.awt.Dimension

internal object AppContents {
  internal object Main {
    val app: @Composable () -> Unit = @Composable { App() }

    val windowContent: @Composable FrameWindowScope.() -> Unit = @Composable {
      // never smaller than the least size the placement allows
      window.minimumSize = java.awt.Dimension(Placed.LEAST.width.value.toInt(), Placed.LEAST.height.value.toInt())

      // Published before any effect runs, so the resize collector below can read Win.window.
      Win.window = window

      val paper = Ink.paper
      // Keyed on paper, so the background is reset whenever Ink.paper flips; java.awt.Color(int)
      // is opaque, so 0 gives black.
      LaunchedEffect(paper) {
        window.background = java.awt.Color(if (Ink.paper) 0xF1F0EC else 0)

      }

      LaunchedEffect(Unit) {
        window.minimumSize = java.awt.Dimension(Placed.LEAST.width.value.toInt(), Placed.LEAST.height.value.toInt())
        // These Apple AWT client properties let the content reach under a transparent title bar
        // with its text hidden; other platforms ignore them.
        window.rootPane.putClientProperty(
          "apple.awt.fullWindowContent",
          true,
        )
        window.rootPane.putClientProperty(
          "apple.awt.transparentTitleBar",
          true,
        )
        window.rootPane.putClientProperty("apple.awt.windowTitleVisible", false)

        darkTitleBar(window)

      }

      // the title follows the chosen size
      val chosen by Size.chosen.collectAsState()
      val f = Size.of(chosen)
      // Keyed on the derived size, so the title is reapplied only when Size.of(chosen) actually
      // changes.
      LaunchedEffect(f) { InkTitle.apply(window, Size.of(chosen)) }

      LaunchedEffect(Unit) { WinThumbBar.start(window) }

      LaunchedEffect(Unit) { window.addWindowFocusListener(FreshWindowAdapter) }

      // follow every resize and move of the window
      LaunchedEffect(Unit) {
        // snapshotFlow emits a new pair whenever the observed window state's size or position
        // changes, and also once at start.
        snapshotFlow { Win.state?.let { it.size to it.position } }.collect {
          val dims = Win.get()
          if (dims != null) Win.window?.let { w -> Glass.apply(w, dims) }
          // The flag is cleared before Win.opened runs, so one setting of Win.back triggers at
          // most one call.
          if (Win.back) {
            Win.back = false
            Win.opened()
          }
        }
      }

      LaunchedEffect(Unit) { Mini.dockReopens() }

      // the window's place is kept a moment after it stops moving
      LaunchedEffect(Unit) { snapshotFlow { Win.state?.let { it.size to it.position } }.filterNotNull().collectLatest { WindowStateCollector.emit(it) } }

      // the menu bar only on macs
      if (Home.mac) Menus()

      Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        val dotHand by DotMatrix.on.collectAsState()
        // A change to DotMatrix.on discards and recreates the app's composition, dropping its
        // remembered state.
        key(dotHand) {
          Sized(app)
        }
        // Placed after Sized inside the Box, so both strips are drawn above the app content.
        TitleStrip(Size.of(chosen))
        MacTitleStrip(Size.of(chosen))
      }
    }

    val applicationContent: @Composable ApplicationScope.() -> Unit = @Composable {
      // Every window created inside this block gets Crash as its exception handler factory.
      CompositionLocalProvider(LocalWindowExceptionHandlerFactory provides Crash) {
      // hidden while tucked away
      val hidden by Tucked.away.collectAsState()

      val icon = DeskIcon.painter(DeskIcon.chosen.collectAsState().value)

      // Reassigned on each recomposition; this is the state whose size and position the collector
      // above watches.
      val state = Placed.remember().also { Win.state = it }
      Window(
        onCloseRequest = { Tucked.close() },
        state = state,
        visible = !hidden,
        title = "ink music",
        icon = icon,
        onKeyEvent = App::key,
        content = windowContent,
      )

      MiniWindow()

      InkTray()
    }

    }

    val menuContent: @Composable MenuScope.() -> Unit = @Composable {
      val sleep by Sleep.at.collectAsState()
      // The stored and set values differ: 0 stored means off and set(null) turns it off, while -1
      // stored means song end and set(0) selects it.
      CheckboxItem(
        text =
          "Off",
        checked = sleep == 0.toLong(),
        onCheckedChange = { Sleep.set(null) },
      )

      // Minute choices are always shown unchecked, even while one of them is running.
      Sleep.CHOICES.forEach { m ->
        CheckboxItem(text = "In $m Minutes", checked = false, onCheckedChange = { Sleep.set(m) })
      }
      CheckboxItem(
        text = "At the Song's End",
        checked = sleep == -1.toLong(),
        onCheckedChange = { Sleep.set(0) },
      )
    }

    val pickBarContent: @Composable AnimatedVisibilityScope.() -> Unit = @Composable {
      PickBar()
    }

    val footerContent: @Composable () -> Unit = @Composable {
      // the signature line: text, a linked word and the heart
      Row(
        Modifier.padding(top = 18.dp),
        verticalAlignment = Alignment.CenterVertically,
      ) {
        BasicText("made by ", style = pixel(12.sp, Ink.dim))
        // the word opens the store page
        val me = pixel(12.sp, Ink.mid)
        Word(
          "ink", me,
        ) { browse("https://play.google.com/store/apps/details?id=app.ink.launcher") }
        Spacer(Modifier.width(6.dp))
        InkHeart(Ink.dim)
      }
    }
  }
}
