/*
 * Composable side effect that repeatedly calls WinTop.keep on the scope's window.
 */
package app.ink.music

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.window.FrameWindowScope
import kotlinx.coroutines.delay

/**
 * Puts the window back on top every 2.5 seconds.
 */
@Composable
internal fun FrameWindowScope.KeepWindowTop() {

    // The first call comes after 2.5 s. The loop ends only when the effect is cancelled on leaving
    // composition.
    LaunchedEffect(Unit) {

        while (true) {

            delay(2500)
            WinTop.keep(window)
        }
    }
}
