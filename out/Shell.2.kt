/*
 * Builds the left navigation rail: a column of place names, a find mark, links to the year page
 * and settings, pairing status, an optional new-version offer and a credit row. Each item gets
 * rising with its own order, so items fade and slide up in turn as Screen.waterProgress advances
 * for that order. Taps go to the caller's callbacks or straight to Nav, RailFold and browse.
 */
package app.ink.music

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Only its size is used here: the items below the names take orders from that size onward, so they
 * rise after the names.
 */
private val PLACES = listOf("listen", "watch", "play", "walk")

private val RAIL = 128.dp

private val FOLD_LEFT = listOf("01110", "11010", "10110", "01110")

@Composable
fun Rail(place: String, onPlace: (String) -> Unit, onFind: () -> Unit, onSettings: () -> Unit) {
    Column(
        Modifier
            .width(RAIL)
            .fillMaxHeight()
            .padding(start = SIDE, top = TOP + 40.dp, bottom = 20.dp),
    ) {
        // The current place is drawn in Ink.ink and the others in Ink.dim; a tap passes the
        // lowercase name to onPlace, not the uppercased label.
        Places.shown().forEachIndexed { i, p ->
            // The first place carries the mark that folds the names away.
            if (i == 0) Row(Modifier.rising(0), verticalAlignment = Alignment.CenterVertically) {
                Word(p.uppercase(), headline(22.sp, if (p == place) Ink.ink else Ink.dim), Modifier.padding(vertical = 2.dp), 6.dp) { onPlace(p) }
                // The weighted spacer pushes the fold mark to the row's right edge.
                Spacer(Modifier.weight(1f))
                Pixel(FOLD_LEFT, "fold the places away", Ink.dim,
                    Modifier.padding(end = 18.dp), px = 2.dp, action = { RailFold.set(true) })
            } else Word(
                p.uppercase(), headline(22.sp, if (p == place) Ink.ink else Ink.dim),
                Modifier.rising(i).padding(vertical = 2.dp), 6.dp,
            ) { onPlace(p) }
        }
        Spacer(Modifier.height(28.dp))
        Pixel(SEARCH, "find", Ink.mid, Modifier.rising(PLACES.size).offset(x = (-8).dp), px = 3.dp, action = onFind)
        Word("your year", pixel(13.sp, Ink.mid), Modifier.rising(PLACES.size + 1), 6.dp) { Nav.open(Page.Year) }
        Word("settings", pixel(13.sp, Ink.mid), Modifier.rising(PLACES.size + 2), 6.dp, onSettings)
        // This weighted spacer pushes pairing, the offer and the credit to the bottom of the rail.
        Spacer(Modifier.weight(1f))
        RailPairing()
        // An offered new version shows above the credit.
        Updates.offer.collectAsState(null).value?.let { offer ->
            Column(Modifier.padding(end = 18.dp, bottom = 18.dp)) {
                BasicText("new ink music", style = pixel(12.sp, Ink.mid))
                // Tapping the version goes to the listen place through Nav, not through onPlace.
                Word(offer.version, headline(22.sp), Modifier, 6.dp) { Nav.go("listen") }
            }
        }
        Row(Modifier.rising(PLACES.size + 3), verticalAlignment = Alignment.CenterVertically) {
            BasicText("made by ", style = pixel(12.sp, Ink.dim))
            Word(
                "ink", pixel(12.sp, Ink.mid),
                onPress = { browse("https://play.google.com/store/apps/details?id=app.ink.launcher") },
            )
            Spacer(Modifier.width(6.dp))
            InkHeart(Ink.dim)
        }
    }
}

@Composable
private fun Modifier.rising(order: Int): Modifier {
    val progress = Screen.waterProgress(order)
    return graphicsLayer {
        alpha = progress
        translationY = (1f - progress) * 22.dp.toPx()
    }
}
