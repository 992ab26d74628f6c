/*
 * Calls Mini.away once, 350 ms after first composition.
 */
package app.ink.music

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import kotlinx.coroutines.delay

@Composable
internal fun AwayAfterDelay() {


    // Keyed on Unit, so the effect does not restart on recomposition.
    LaunchedEffect(Unit) {

        delay(350)
        Mini.away()
    }
}
