/*
 * Renders the animated bill names and the panel of lines shown for a chosen name. BillName fades
 * and slides each name in, staggered by its order, tints it while hovered or owned, and reports
 * hovering through onOver. WhoIs crossfades a column of lines keyed on a name: four names get
 * fixed lines and a hand cursor, and any other name gets lines built from bills. Only MOODBOARD's
 * column is clickable, and it opens Page.INKMOODS.
 */
package app.ink.music

import androidx.compose.animation.Crossfade
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay

/** One clickable bill name. Fades in staggered by its order (35ms apart) and
 *  turns to ink while hovered or when it is yours; hovering reports through [onOver]. */
@Composable
private fun BillName(
    name: String,
    size: TextUnit,
    order: Int,
    yours: Boolean,
    onOver: () -> Unit,
    onClick: () -> Unit
) {
    // One interaction source feeds both hoverable and clickable, so the hover state and clicks
    // come from the same pointer interactions.
    val src = remember { MutableInteractionSource() }
    val over by src.collectIsHoveredAsState()
    // The effect restarts on every hover change but calls onOver only on entering, so leaving is
    // never reported and each re-entry reports again.
    LaunchedEffect(over) { if (over) onOver() }
    val shown = remember { Animatable(0f) }
    // Keyed on Unit, this runs once while the name stays composed; for order 4 it waits 140ms,
    // then animates for 260ms.
    LaunchedEffect(Unit) {
        delay(order * 35L)
        shown.animateTo(1f, tween(260, easing = Motion.expo))
    }
    val col by animateColorAsState(if (over || yours) Ink.ink else Ink.mid, tween(150), label = "bill")
    BasicText(
        name.uppercase(), style = headline(size, col).copy(lineHeight = size),
        modifier = Modifier.graphicsLayer {
            // At shown 0 the text is invisible and sits 10dp lower, and at 1 it is opaque and in
            // place; reading shown here keeps the motion in the draw layer.
            alpha = shown.value; translationY = (1f - shown.value) * 10.dp.toPx()
        }.hoverable(src).pointerHoverIcon(PointerIcon.Hand).clickable(
            interactionSource = src, indication = null, onClick = felt(onClick = onClick)
        )
    )
}

/** Crossfades between the entries listed for [name]. */
@Composable
private fun WhoIs(name: String, open: (Page) -> Unit, modifier: Modifier = Modifier) {
    // Each new name fades the old column out while the new one fades in over 260ms.
    Crossfade(name, modifier, tween(260, easing = Motion.expo), label = "who") { n ->
        val roomside =
            n == "MAINLINER" || n == "TRAPMUSIC" || n == "YOUR FREQUENCY" || n == "YOU'VE SAVED"
        Column(
            Modifier.pointerHoverIcon(
                if (roomside) PointerIcon.Hand else PointerIcon.Default
            ).then(
                if (n == "MOODBOARD") Modifier.clickable(
                    interactionSource = null, indication = null
                ) { open(Page.INKMOODS) } else Modifier
            ),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            BasicText(
                n, style = Ink.hud(10f, if (roomside) Ink.ink else Ink.dim)
            )
            // Any name not listed here, MOODBOARD included, gets up to three lines from the first
            // entries of bills, so a shorter bills gives fewer rows.
            val rows = when (n) {
                "MAINLINER" -> listOf("you called them yours", "existence, reduced to streams", "probably you too")
                "TRAPMUSIC" -> listOf(
                    "almost everything hip hop was made",
                    "tatted up when it mattered",
                    "it broke your hand",
                )
                "YOUR FREQUENCY" -> listOf(
                    "IF WE MUST. YOU'LL FIGHT ME AGAIN ANYWAY.",
                    "A BASEL SCHOOLGIRL, BAPTIZED BY DRUMS",
                    "WHERE THE FALLOUT SHELTERS LIVE",
                )
                "YOU'VE SAVED" -> listOf("KIOSK. NEWS. UNDER THE STICKER CRATER.", "A MENU FOR THE NEXT MONTH", "FIVE BOOKS. ONE STICKER PER COVER.")

                else -> bills.take(3).map { "TAKE IT. $it." }
            }
            // The rows always use ink colour; roomside only changes the heading colour and the
            // cursor.
            rows.forEach { BasicText(it, style = Ink.mono(12f, color = Ink.ink)) }
        }
    }
}
