/*
 * The size row: how big everything is drawn. One step per Size.CHOICES, lit when it is the factor
 * in force, and "fit the screen" to let the display decide again. Size keeps the choice.
 */
package app.ink.music

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.roundToInt

/** How big everything is, as a share of the usual size. */
@Composable
fun SizeSetting() {
    val chosen by Size.chosen.collectAsState()
    val now = Size.of(chosen)
    SettingHead("SIZE")
    BasicText("how big everything is drawn. also ctrl = and ctrl -", style = pixel(12.sp, Ink.mid))
    Spacer(Modifier.height(12.dp))
    // 1.35 reads "135%". The first word is lit only while nothing is chosen.
    Pick(listOf("fit the screen (${(Size.fit * 100).roundToInt()}%)" to (chosen == null)) +
        Size.CHOICES.map { "${(it * 100).roundToInt()}%" to (chosen != null && it == now) }) {
        Size.set(if (it == 0) null else Size.CHOICES[it - 1])
    }
}
