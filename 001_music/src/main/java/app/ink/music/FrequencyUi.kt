/*
 * Composes the Frequency card and its text styles. FrequencyCard collects dial, start and
 * first-song state from YourFrequency, and the queue and current song from Player. From these it
 * decides whether the card is live and playing, then hands the values and its remembered slider,
 * hover, width and wheel holders to frequencyCardContent inside a full-width BoxWithConstraints.
 * The private style helpers use dot-matrix faces when Hand.dots is set, else pixel or headline
 * styles.
 */
package app.ink.music

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import java.util.Locale

/** Live red for the playing card; the idle grey follows paper or dark ink. */
private val LIVE = Color(0xFFD71921)
/**
 * A getter rather than a stored value, so each read checks Ink.paper again and the grey tracks the
 * current theme.
 */
private val OFF get() = if (Ink.paper) Color(0xFFD9D8D3) else Color(0xFF262626)

/** Pixel in the pixel theme, monospaced (DotMatrix.mono) in the dot era. */
private fun label(color: Color = Ink.mid) =
    if (Hand.dots) TextStyle(color, 12.sp, fontFamily = DotMatrix.mono, letterSpacing = 0.08.em)
    else pixel(12.sp, color)

/** Upper-cases the word in the dot era; the pixel theme is unchanged. */
private fun said(word: String): String = if (Hand.dots) word.uppercase(Locale.ROOT) else word

/** Dot-era body/label face (DotMatrix.grotesk); in the pixel theme a
 *  headline from 20sp up, else pixel. */
private fun grotesk(size: TextUnit, color: Color = Ink.ink): TextStyle =
    if (Hand.dots) TextStyle(color, size, fontFamily = DotMatrix.grotesk, letterSpacing = -0.01.em)
    else if (size.value >= 20f) headline(size, color) else pixel(12.sp, color)

/** Dot-era display face (DotMatrix.doto), headline in the pixel theme. */
private fun hero(size: TextUnit): TextStyle =
    if (Hand.dots) TextStyle(Ink.ink, size, fontFamily = DotMatrix.doto, letterSpacing = -0.02.em)
    else headline(size)

/** Dot-era figure face (DotMatrix.mono), headline in the pixel theme. */
private fun figure(size: TextUnit): TextStyle =
    if (Hand.dots) TextStyle(Ink.ink, size, fontFamily = DotMatrix.mono) else headline(size)

@Composable
fun FrequencyCard() {
    val d by YourFrequency.dials.collectAsState()
    val starting by YourFrequency.starting.collectAsState()
    val first by YourFrequency.first.collectAsState()
    val queue by Player.queue.collectAsState()
    val now by Player.now.collectAsState()
    // On while the queue's first song is the last Frequency played (first id).
    val on = first != null && queue.firstOrNull()?.id == first
    // A null now or a paused song gives false, and the card must also be on, so a stopped
    // Frequency never shows as playing.
    val playing = on && now?.playing == true
    // Slider head, reset whenever the dials' tuned position changes.
    val tuned = remember(d.tuned) { mutableFloatStateOf(d.tuned.toFloat()) }
    // The accent cover colour is used only while the card is on; an off card, or no current song,
    // gives null.
    val cover = if (on) now?.song?.let(Covers::accentOf) else null
    // Hover position (null falls back to tuned).
    val hover = remember { mutableStateOf<Float?>(null) }
    // Measured width; lastCol is a plain array cache, so writing it doesn't recompose.
    val wide = remember { mutableIntStateOf(1) }
    val lastCol = remember { intArrayOf(-1) }
    // Wheel end: 700 ms after the last wheel tick the head is let go where it
    // is; each tick restarts the wait.
    val wheeled = remember { mutableIntStateOf(0) }
    // Keying on the tick count cancels the running coroutine at each tick, so only the last tick's
    // 700 ms wait reaches letTuned. The count starts at 0, and the > 0 check keeps the first
    // composition from letting go.
    LaunchedEffect(wheeled.intValue) {
        if (wheeled.intValue > 0) {
            delay(700)
            letTuned(d, tuned.floatValue)
        }
    }
    // The readout follows the hover position, else the tuned head.
    val shown = hover.value ?: tuned.floatValue
    val t = shown.toDouble()
    // On A the readout is exactly 440 Hz.
    val (hz, unit) = if (DotMatrix.isA(FrequencyMix.hzOf(t))) "440" to "Hz" else FrequencyMix.hz(t)
    BoxWithConstraints(Modifier.fillMaxWidth()) {
        // The mutable holders themselves are passed, not their values, so the content can write
        // hover, width, column cache, tuned head and wheel count back into this card's state.
        frequencyCardContent(shown, playing, on, cover, lastCol, tuned, d, t, starting, hz, unit, hover, wide, wheeled)
    }
}
