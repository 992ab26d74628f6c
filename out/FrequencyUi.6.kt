/*
 * Draws the frequency card: a status header, the hertz readout, a pixel band you can tune by hand,
 * the yours/near/new mix with ten-block bars, an optional mood row and a play control. The pointer
 * handlers on the band write two pieces of state: the caller-owned tunedState, which tap, drag and
 * wheel all change, and the local hover share, which goes back into Pixels for previewing. The
 * play control sends its clicks to GlassRadio, and no click does anything while starting is true.
 * BoxWithConstraints measures the available width once, and that single check decides whether
 * FrequencySide sits beside the card or under it.
 */
package app.ink.music

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.onPointerEvent
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import kotlin.math.roundToInt

/** On-air mark, independent of the album's ink. */
private val LIVE = Color(0xFFD71921)

// --- The card ---------------------------------------------------------------

/** The frequency card: the readout, the pixel band, the mix and the play control. */
@OptIn(ExperimentalComposeUiApi::class)
@Composable
@Suppress("LongParameterList")
fun FrequencyCard(
    on: Boolean,
    startingState: State<Boolean>,
    playing: Boolean,
    t: Double,
    dialsState: State<FrequencyMix.Dials>,
    cover: Color?,
    shown: Float,
    tunedState: MutableFloatState,
    hz: String,
    unit: String,
) {
    // Reading the dials through delegation makes the card recompose when they change; d is also
    // the key of both pointerInput blocks, so the tap and drag detectors restart with each new
    // Dials value.
    val d by dialsState
    // Starting takes priority over playing in the action word, the control colours and the click
    // handling, and it also blocks clicks.
    val starting by startingState
    // Writes go straight into the caller's MutableFloatState, and this code never clamps them: a
    // tap sets a share of the width, a drag adds to it and the wheel multiplies it.
    var tuned by tunedState
    // Index 0 holds the pointer's last x in band pixels, or -1 once the pointer leaves; a plain
    // array is used so these writes never trigger recomposition.
    val lastCol = remember { intArrayOf(-1, -1) }
    // Holds the pointer position as a share of the band width, or null when no pointer is over the
    // band; Pixels receives it on every recomposition.
    var hover by remember { mutableStateOf<Float?>(null) }
    var wheeled by remember { mutableIntStateOf(0) }
    // The band's measured width in pixels; it stays 0 until onSizeChanged first runs, and the Move
    // handler checks for that so it never divides by zero.
    var wide by remember { mutableIntStateOf(0) }

    BoxWithConstraints {
        // Wide enough to put the side panel next to the card.
        val two = maxWidth >= 1080.dp

        // Holds the card column and, only in the wide layout, the side column after it.
        Row {
            Column(
                modifier =
                    if (two) {
                        // In the wide layout the card keeps a fixed 620 dp so the side panel gets
                        // the rest of the row.
                        Modifier.width(620.dp)
                    } else {
                        // In the narrow layout the card fills the width but stops at 620 dp.
                        Modifier.widthIn(max = 620.dp).fillMaxWidth()
                    },
                horizontalAlignment = Alignment.Start,
                verticalArrangement = Arrangement.Top,
            ) {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.SpaceBetween,
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    BasicText(said("frequency"), style = label())
                    // In the dots style, playing shows a red dot with LIVE; in every other case a
                    // status word is shown.
                    if (playing && Hand.dots) {
                        // a dot instead of a word
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Box(Modifier.size(6.dp).background(LIVE, CircleShape))
                            BasicText("LIVE", modifier = Modifier.padding(start = 6.dp), style = label())
                        }
                    } else {
                        // The order of the branches matters: playing outranks starting, and
                        // starting outranks on, so a card that is on and still starting reads
                        // "finding", not "paused".
                        val note =
                            when {
                                playing -> "playing"
                                starting -> "finding"
                                on -> "paused"
                                else -> "your music, never ends"
                            }
                        // The status word uses full ink only while playing; in every other state
                        // it is dimmed.
                        BasicText(said(note), style = label(if (playing) Ink.ink else Ink.dim))
                    }
                }

                Row(Modifier.padding(top = 8.dp), verticalAlignment = Alignment.Bottom) {
                    BasicText(hz, style = hero(64.sp))
                    // The unit is lowercased before it is passed to said.
                    BasicText(said(unit.lowercase()), modifier = Modifier.padding(start = 6.dp, bottom = 12.dp), style = label())
                }

                // The covers supply the colours.
                val ink = if (on && cover != null) cover else Ink.ink
                // The cover colour becomes the main ink only while the card is on, but it becomes
                // the dim colour whenever a cover is present, on or off.
                val dim = cover ?: Ink.dim
                Pixels(
                    shown,
                    playing,
                    ink,
                    dim,
                    hover,
                    Modifier
                        .fillMaxWidth()
                        .padding(top = 12.dp)
                        .height(150.dp)
                        .onSizeChanged { wide = it.width }
                        .pointerHoverIcon(PointerIcon.Hand)
                        .onPointerEvent(PointerEventType.Move) {
                            // preview where the pointer is, as a share of the width
                            if (wide > 0) {
                                // The position is in band pixels, so x = 300 on a 600-pixel band
                                // gives a hover of 0.5.
                                val x = it.changes.first().position.x
                                lastCol[0] = x.toInt()
                                hover = x / wide
                            }
                        }
                        .onPointerEvent(PointerEventType.Exit) {
                            lastCol[0] = -1
                            hover = null
                        }
                        .onPointerEvent(PointerEventType.Scroll) {
                            // A positive delta multiplies tuned by 1.06 and anything else, zero
                            // included, multiplies it by 0.94, so 0.5 becomes 0.53 or 0.47;
                            // because the change is multiplicative, a tuned value of 0 stays at 0.
                            val dy = it.changes.first().scrollDelta.y
                            wheeled++
                            tuned = tuned * (if (dy > 0) 1.06f else 0.94f)
                        }
                        .pointerInput(d) {
                            // a tap tunes to where it lands
                            detectTapGestures { offset -> tuned = offset.x / size.width }
                        }
                        .pointerInput(d) {
                            // dragging follows the hand
                            detectHorizontalDragGestures { change, dragAmount ->
                                change.consume()
                                // The drag delta is divided by the band width, so dragging across
                                // the whole band moves tuned by exactly 1.0.
                                tuned += dragAmount / size.width
                            }
                        },
                )

                Row(Modifier.fillMaxWidth().padding(top = 8.dp), horizontalArrangement = Arrangement.SpaceBetween) {
                    BasicText(said("yours"), style = label(Ink.dim))
                    BasicText(said("near"), style = label(Ink.dim))
                    BasicText(said("new"), style = label(Ink.dim))
                }

                // In the dots style the text is capitalised at its first letter; otherwise it is
                // shown in full capitals.
                val meaning = FrequencyMix.said(t)
                BasicText(
                    if (Hand.dots) meaning.replaceFirstChar(Char::uppercase) else meaning.uppercase(),
                    modifier = Modifier.padding(top = 18.dp),
                    style = grotesk(24.sp),
                )
                BasicText(FrequencyMix.meaning(t), modifier = Modifier.padding(top = 4.dp), style = grotesk(14.sp, Ink.mid))

                // re-derived only when the shown value changes
                val share = remember(shown) { FrequencyMix.shares(FrequencyMix.Dials(t)) }
                // Yours and near are rounded separately, and new takes whatever is left, so the
                // three always add up to 100: shares of 0.333 and 0.333 give 33, 33 and 34.
                val yours = (share.getValue("yours") * 100).roundToInt()
                val near = (share.getValue("near") * 100).roundToInt()

                Row(Modifier.fillMaxWidth().padding(top = 20.dp), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                    // The new bar uses the cover colour only while the card is on; otherwise it
                    // falls back to the mid ink.
                    for ((name, pct, color) in listOf(Triple("yours", yours, Ink.ink), Triple("near", near, Ink.mid), Triple("new", 100 - yours - near, if (on && cover != null) cover else Ink.mid))) {
                        Column(Modifier.weight(1f), horizontalAlignment = Alignment.Start) {
                            BasicText(said(name), style = label())
                            Row(Modifier.padding(top = 6.dp), verticalAlignment = Alignment.Bottom) {
                                BasicText("$pct", style = figure(28.sp))
                                BasicText("%", modifier = Modifier.padding(start = 3.dp, bottom = 5.dp), style = label())
                            }
                            // ten blocks, one per ten percent
                            val lit = (pct / 10.0).roundToInt()
                            // roundToInt rounds halves up, so 34 % lights 3 blocks and 35 % lights
                            // 4.
                            Row(Modifier.fillMaxWidth().padding(top = 8.dp).height(6.dp), horizontalArrangement = Arrangement.spacedBy(2.dp)) {
                                for (block in 0 until 10) {
                                    // Blocks whose index is below the lit count take the entry's
                                    // colour, and the rest are OFF.
                                    Box(Modifier.weight(1f).height(6.dp).background(if (block < lit) color else OFF))
                                }
                            }
                        }
                    }
                }

                // narrow, the side panel goes under the card
                if (!two) {
                    // Passes false to FrequencySide, which is the narrow placement under the mix.
                    FrequencySide(on, false)
                }

                // The mood row appears only when some InkMoods entry has a key equal to the dials'
                // mood.
                val placed = InkMoods.ALL.firstOrNull { it.key == d.mood }
                if (placed != null) {
                    Row(horizontalArrangement = Arrangement.spacedBy(18.dp), verticalAlignment = Alignment.Top, modifier = Modifier.padding(top = 18.dp)) {
                        BasicText(said("in ${placed.name.lowercase()}"), style = label())
                        // Clicking "off" calls YourFrequency.turn with a copy of the dials whose
                        // mood is empty text; the other dial values stay as they are.
                        BasicText(
                            said("off"),
                            modifier = Modifier.clickable(interactionSource = remember { MutableInteractionSource() }, indication = null, onClick = felt { YourFrequency.turn(d.copy(mood = "")) }),
                            style = label(Ink.ink),
                        )
                    }
                }

                // Starting outranks playing, so a stream that is still starting shows FINDING and
                // never PAUSE.
                val action = when { starting -> "FINDING"; playing -> "PAUSE"; else -> "PLAY" }
                if (Hand.dots) {
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        modifier =
                            Modifier
                                .padding(top = 24.dp)
                                .border(1.dp, if (starting) Ink.dim else Ink.ink, RoundedCornerShape(50))
                                .clickable(
                                    interactionSource = remember { MutableInteractionSource() },
                                    indication = null,
                                    onClick = felt {
                                        // The click does nothing while starting, toggles when the
                                        // card is already on, and calls play otherwise; the
                                        // headline variant below branches the same way.
                                        when {
                                            starting -> Unit
                                            on -> GlassRadio.toggle()
                                            else -> GlassRadio.play()
                                        }
                                    },
                                ).padding(horizontal = 26.dp, vertical = 13.dp),
                    ) {
                        // pause bars while playing, otherwise a play triangle
                        Canvas(Modifier.size(width = 10.dp, height = 12.dp)) {
                            val mark = if (starting) Ink.dim else Ink.ink
                            // The pause bars are drawn only when the card is playing and not
                            // starting; while starting, the control shows a dim triangle.
                            if (playing && !starting) {
                                // Each bar is a third of the width and the bars sit at the two
                                // edges, so a third stays empty between them: on 10 dp, about 3.3
                                // dp each.
                                val bar = size.width / 3f
                                drawRect(mark, topLeft = Offset.Zero, size = Size(bar, size.height))
                                drawRect(mark, topLeft = Offset(size.width - bar, 0f), size = Size(bar, size.height))
                            } else {
                                // The triangle runs from the top-left corner to the middle of the
                                // right edge and back down to the bottom-left, so it points right.
                                val triangle = Path().apply {
                                    moveTo(0f, 0f)
                                    lineTo(size.width, size.height / 2f)
                                    lineTo(0f, size.height)
                                    close()
                                }
                                drawPath(triangle, mark)
                            }
                        }
                        Spacer(Modifier.width(10.dp))
                        // The label takes the same dim-or-ink colour as the border and the mark,
                        // so all three change together while starting.
                        BasicText(action, style = label(if (starting) Ink.dim else Ink.ink).copy(fontSize = 13.sp, letterSpacing = 0.1.em))
                    }
                } else {
                    // Without dots, the same action word is drawn as a large headline, and its
                    // click branches exactly as the dots control does.
                    Word(
                        action,
                        headline(40.sp, if (starting) Ink.dim else Ink.ink),
                        Modifier.padding(top = 20.dp),
                        8.dp,
                    ) {
                        when {
                            starting -> Unit
                            on -> GlassRadio.toggle()
                            else -> GlassRadio.play()
                        }
                    }
                }
            }

            // wide, the side panel sits next to the card
            if (two) {
                // The side column takes whatever width is left after the fixed 620 dp card, with a
                // 72 dp gap.
                Column(modifier = Modifier.weight(1f).padding(start = 72.dp)) {
                    // Passes true to FrequencySide, which is the wide placement beside the card.
                    FrequencySide(on, true)
                }
            }
        }
    }
}
