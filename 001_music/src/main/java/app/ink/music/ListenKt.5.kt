/*
 * Draws two kinds of cell content inside a caller's BoxWithConstraints scope, deriving font size
 * from the cell's max width so the text scales with the cell. It also defines a heartbeat pulse:
 * keyframes for a Float animation, and a layer helper that applies the animated value as a uniform
 * scale.
 */
package app.ink.music

import androidx.compose.animation.core.KeyframesSpec
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import java.time.LocalDate

@Composable private fun LetteredContent(name: String, scope: BoxWithConstraintsScope) {                                     // font size follows the cell width
    val density = LocalDensity.current
    // At 15% of the width, a 200dp cell gives a 30sp font.
    val fontSp = with(density) { (scope.maxWidth * 0.15f).toSp() }
    // Line height is set just above the font size, and the text is capped at four lines with an
    // ellipsis.
    BasicText(
        name.uppercase(),
        modifier = scope.align(Alignment.BottomStart).padding(12.dp),
        style = headline(fontSp).copy(lineHeight = fontSp * 1.02f),
        maxLines = 4,
        overflow = TextOverflow.Ellipsis,
    )
}

@Composable private fun YearArtContent(gone: Float, now: LocalDate, scope: BoxWithConstraintsScope) {
    Box(Modifier.fillMaxWidth().height(2.dp).background(Ink.line)) {           // progress bar through the year
        // The inner box's width is gone times the bar's width, so gone = 0.25 fills a quarter of
        // the bar.
        Box(Modifier.fillMaxWidth(gone).fillMaxSize().background(Ink.ink))
    }
    val density = LocalDensity.current
    // At twice the lettered ratio, a 200dp cell gives 60sp.
    val fontSp = with(density) { (scope.maxWidth * 0.3f).toSp() }
    Column(scope.align(Alignment.BottomStart).padding(12.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        BasicText(
            "${now.year}",
            style = headline(fontSp).copy(lineHeight = fontSp),
            maxLines = 1,
        )
    }
}

private fun KeyframesSpec.KeyframesSpecConfig<Float>.heartbeatKeyframes() {
    // After 520 ms the value moves toward the animation target for the rest of the 1500 ms period.
    durationMillis = 1500
    1f at 0
    1.07f at 120                                                                       // first beat
    1f at 250
    1.04f at 360                                                                       // second, softer
    1f at 520
}

private fun GraphicsLayerScope.heartbeatLayer(scale: State<Float>) {
    // Reading scale.value inside the layer block lets changes update the layer without
    // recomposing.
    scaleX = scale.value; scaleY = scale.value
}
