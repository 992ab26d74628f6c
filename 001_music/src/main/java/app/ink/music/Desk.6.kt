/*
 * Builds the mini player window's content and a readout of the current size. The mini window
 * collects the chosen size and the playing item as state. It sizes itself to a 300 dp square times
 * the scale from Size.of, and draws the cover and sleeve on a draggable black surface. On Windows
 * it also ties window teardown to Home. carriesFiles accepts only drag events that carry a file
 * list, and the readout shows the same scale as a percentage.
 */
package app.ink.music

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.window.WindowDraggableArea
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.draganddrop.DragAndDropEvent
import androidx.compose.ui.draganddrop.DragData
import androidx.compose.ui.draganddrop.dragData
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.FrameWindowScope
import androidx.compose.ui.window.WindowState
import kotlinx.coroutines.delay

// content of the mini window: the album sleeve on a black, draggable surface
@Composable
private fun MiniWindowContent(state: WindowState, window: FrameWindowScope) {
    window.window.background = java.awt.Color.BLACK
    // the mini window scales with the chosen size
    val chosen by Size.chosen.collectAsState()
    val k = Size.of(chosen)
    // keyed on k, so the window is resized again whenever the scale changes; a scale of 1.5 gives
    // 450 by 450 dp
    LaunchedEffect(k) { state.size = DpSize((300 * k).dp, (300 * k).dp) }
    LaunchedEffect(Unit) { Session.bag.mini = true }
    // keyed on the AWT window, so Home.unhome runs when this content leaves composition or the
    // window object changes
    if (Home.windows) DisposableEffect(window.window) { onDispose { Home.unhome(window.window) } }
    if (Home.windows) LaunchedEffect(Unit) {
        // waits 64 ms after the first composition before Win32.compassTitle is applied to the
        // window
        delay(64); Win32.compassTitle(window.window)
    }
    // when Home.home() returns null, the window keeps its current position
    LaunchedEffect(Unit) { state.position = Home.home() ?: state.position }
    val now by Player.now.collectAsState()
    // the delegated value is copied into a local so the nullable track can be read through n
    val n = now
    window.WindowDraggableArea {
        Sized {
            Box(Modifier.wrapContentSize(unbounded = true), contentAlignment = Alignment.Center) {
                Corners(n.track?.cover) { Sleeve(n.mark, bright = false) }
            }
        }
    }
}

// only drags that carry files are taken
@OptIn(ExperimentalComposeUiApi::class)
private fun carriesFiles(event: DragAndDropEvent): Boolean = event.dragData() is DragData.FilesList

// the size readout: the chosen size in percent, then the keys that change it
@Composable
private fun AnimatedVisibilityScope.SizeShownContent(chosen: State<Float>) {
    Column(
        Modifier.background(Ink.black).border(1.dp, Ink.line).padding(horizontal = 40.dp, vertical = 24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // the scale is shown as a rounded percentage, so 1.25 becomes "125%"
        BasicText("${Math.round(Size.of(chosen.value) * 100)}%", style = headline(64.sp))
        Spacer(Modifier.height(6.dp))
        // on mac the hint uses the command key symbol, and elsewhere it uses ctrl
        BasicText(
            if (Home.mac) "size \u00b7 \u2318 = and -" else "size \u00b7 ctrl = and -",
            style = pixel(12.sp, Ink.mid),
        )
    }
}
