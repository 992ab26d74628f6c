/*
 * Builds an overlay with two layers that fade in and out on their own: a bottom bar of word
 * buttons and a column pinned to the right edge. The bar keeps its selected tab in local state,
 * while stop and sleep call straight into Player and Sleep. The sleep label is rebuilt from
 * Sleep.at plus a tick that updates once a second. The column appears only when several outside
 * flags agree, and it gets a callback that writes the local pathDown state.
 */
package app.ink.music

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay

@Composable
fun NowColumn(onTuck: () -> Unit, open: (Page) -> Unit) {
    var shows by remember { mutableStateOf("up next") } // "up next" or "play on"
    Box(Modifier.fillMaxSize()) {
        AnimatedVisibility(
            vis, enter = fadeIn(), exit = fadeOut(), modifier = Modifier.align(Alignment.BottomCenter)
        ) {
            BoxWithConstraints(
                modifier = Modifier.fillMaxWidth().songPageBottomPad()
                    .glass(roundedShape, tone = Ink.chrome, blur = 10.dp, border = Ink.rim)
                    .padding(horizontal = 14.dp, vertical = 12.dp)
            ) {
                // on narrow rows the sleep label is shortened
                val tight = maxWidth < 300.dp
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    for (w in listOf("up next", "play on")) {
                        // Only the word matching shows is drawn in Ink.ink; the other one is
                        // dimmed.
                        val style = pixel(13.sp, if (w == shows) Ink.ink else Ink.dim)
                        // Keying remember on w keeps one stable click lambda per word across
                        // recompositions.
                        Word(w, style, size = 6.dp, onClick = remember(w) { { shows = w } })
                    }
                    // Stop is always drawn dimmed because it has no selected state.
                    Word("stop", pixel(13.sp, Ink.dim), size = 6.dp, onClick = remember { { Player.stop() } })
                    // while a sleep timer runs, the tick keeps its label refreshing
                    val sleep by Sleep.at.collectAsState()
                    // The producer restarts whenever sleep changes; when sleep is 0 the loop exits
                    // at once, so no timer runs and tick keeps its last value.
                    val tick by produceState(0L, sleep) {
                        while (sleep != 0L) {
                            value = System.currentTimeMillis()
                            delay(1_000)
                        }
                    }
                    // tick is a key only so that Sleep.said() is re-read every second; its value
                    // is never used.
                    val sleepLabel = remember(sleep, tick, tight) {
                        if (sleep == 0L) "sleep"
                        else Sleep.said().removePrefix("sleep · ").let {
                            if (tight && it == "song's end") "end" else it
                        }
                    }
                    Word(
                        sleepLabel,
                        pixel(13.sp, if (sleep != 0L) Ink.ink else Ink.dim),
                        size = 6.dp, onClick = remember { { Sleep.next() } }
                    )
                }
            }
        }

        // the path signal column; tapping it tucks it away
        var pathDown by remember { mutableStateOf(false) }
        val hh = hh().first
        // Shown only when vis holds, pathDown is false, Here.auraFrom returns true, open_now is
        // false, and either no deep page is open or a sheet is up.
        AnimatedVisibility(
            vis && !pathDown && Here.auraFrom(night_artist, night_album, saved, history) && !open_now &&
                (deep.value == Page.Nothing || slot_sheet != Sheet.None),
            enter = fadeIn(), exit = fadeOut(), modifier = Modifier.align(Alignment.CenterEnd)
        ) {
            // remember keeps one lambda instance across recompositions.
            val function = remember { { pathDown = true } }
            SignalColumn(hh, function)
        }
    }
}
