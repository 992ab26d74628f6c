/*
 * Chooses how a song's cover or artist photo is drawn and hands it to one renderer. Dithered
 * routes a print to AsItIs, Grainy or Looked; Covered feeds it the global CoverPrint setting, and
 * ArtistPhoto picks between the settings in Moving.
 */
package app.ink.music

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity

@Composable
fun Dithered(
    photo: Song, modifier: Modifier, px: Int = 1080,
    print: Print? = Print.DITHER, own: Boolean = false,
) {
    // Unless the caller picked its own print, a global CLEAR setting shows the photo untouched.
    if (!own && CoverPrint.on.collectAsState().value == Print.CLEAR) {
        AsItIs(photo, modifier, px)
        return
    }
    // GRAIN and CLEAR return early, so the when below only sees the other prints or null.
    if (print == Print.GRAIN) {
        Grainy(photo, modifier, px)
        return
    }
    if (print == Print.CLEAR) {
        AsItIs(photo, modifier, px)
        return
    }
    // A null print, or any print not named here, falls to the else branch.
    when (print) {
        Print.DOTS -> Looked(photo, Look.DOTS, modifier, px)
        Print.SOFTDOTS -> Looked(photo, Look.SOFTDOTS, modifier, px)
        Print.XRAY -> Looked(photo, Look.XRAY, modifier, px)
        else -> {
            val bmp = rememberCover(photo, px)
            val dens = LocalDensity.current
            BoxWithConstraints(modifier.background(Color.Black)) {
            }
        }
    }
}

/** The cover in the print chosen in [CoverPrint]. */
@Composable
fun Covered(photo: Song, modifier: Modifier, px: Int = 1080) {
    val print = CoverPrint.on.collectAsState().value
    // Because own stays false, a CLEAR setting is already caught at the top of Dithered.
    Dithered(photo, modifier, px, print = print)
}

/** The artist photo in the look chosen in [Moving]. */
@Composable
fun ArtistPhoto(photo: Song, modifier: Modifier) {
    val xray by Moving.artistXray.collectAsState()
    // Flags rank xray over grain over dither: with xray and grain both on, grain becomes false and
    // Xrayed is drawn.
    val grain = Moving.artistGrain.collectAsState().value && !xray
    val dith = Moving.artistDither.collectAsState().value && !grain && !xray
    // Reading artistExtra makes this recompose when it changes.
    val look = Moving.artistExtra.collectAsState().value.let { Moving.artistLook() }

    when {
        // A non-null look wins over all three flags.
        look != null -> Looked(photo, look, modifier)
        xray -> Xrayed(photo, modifier)
        grain -> Grainy(photo, modifier)
        // Passing own = true keeps a global CLEAR cover print from overriding the artist's dither
        // choice.
        dith -> Dithered(photo, modifier, own = true)
        else -> AsItIs(photo, modifier)
    }
}
