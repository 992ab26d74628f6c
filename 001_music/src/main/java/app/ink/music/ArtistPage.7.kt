/*
 * Builds two composable pieces for an artist page: a square photo slot and a flowing row of social
 * link words. The photo slot reads several Moving settings as state, draws the still photo in one
 * look, then stacks the artist video, optional film grain and a darkening scrim over it.
 */
package app.ink.music

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// The artist photo, drawn square at the given side with the chosen look and the video over it.
private fun artistPhoto(i: ArtistInfo?, shown: String, name: String): @Composable (Dp) -> Unit = { side ->
    val photo = i?.photo
    if (photo != null) {
        Box(Modifier.size(side)) {
            val xray by Moving.artistXray.collectAsState()
            // Toggles rank xray over grain over dither, so with grain and dither on and xray off,
            // only grain applies.
            val grain = Moving.artistGrain.collectAsState().value && !xray
            val dithered = Moving.artistDither.collectAsState().value && !grain && !xray
            // The still is rebuilt only when the photo changes, not when the name does.
            val still = remember(photo) { faceSong(name, photo, true) }
            // Reading the extra setting recomposes the photo whenever it changes.
            val extra = Moving.artistExtra.collectAsState().value.let { Moving.artistLook() }
            when {
                // An extra look from the settings overrides all three toggles.
                extra != null -> Looked(still, extra, Modifier.fillMaxSize())
                xray -> Xrayed(still, Modifier.fillMaxSize())
                grain -> Grainy(still, Modifier.fillMaxSize())
                dithered -> Dithered(still, Modifier.fillMaxSize(), own = true)
                else -> AsItIs(still, Modifier.fillMaxSize())
            }
            // The cover may be null, so the accent falls back to Ink.ink.
            val c = rememberCover(still, 1080)
            val accent = c?.accent ?: Ink.ink
            // The video gets the same look as the photo below it, or null for the plain photo.
            val look = extra ?: when {
                xray -> Look.XRAY
                grain -> Look.BLUR
                dithered -> Look.DITHER
                else -> null
            }
            ArtistVideo(shown, accent, look, Modifier.fillMaxSize())
            if (grain) {
                FilmGrain(Modifier.fillMaxSize(), true)
            }
            // Darken the plain photo just enough for the name to read over it.
            if (extra == null && !dithered && !xray && c != null) {
                val dim = remember(c) { nameDim(c.image) }
                // For a dim of 0.7 the scrim is 30% black; a dim of 1 or more draws nothing.
                if (dim < 1f) {
                    Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = 1f - dim)))
                }
            }
        }
    } else {
        // With no photo, an empty box of the same side keeps the layout's size.
        Box(Modifier.size(side))
    }
}

// The row of social links; each word opens its link.
private fun socialRow(socials: State<List<Socials.Link>>): @Composable FlowRowScope.() -> Unit = {
    socials.value.forEach { l ->
        Word(l.word, pixel(13.sp, Ink.mid), gap = 6.dp, onClick = remember(l) { { browse(l.url) } })
    }
}
