/*
 * Holds composable content that shows the label "discovery station" through Word, with an 8 dp
 * gap.
 */
package app.ink.music

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal val discoveryStationWord: @Composable () -> Unit =  {
            Word("discovery station", pixel(14.sp), touch = 8.dp) {
                // Word is handed this as its trailing lambda and decides when it runs.
                Discover.station()
            }
        }
