/*
 * Lays out a full-screen step page as a padded column: a back pixel, a large heading, the caller's
 * body and a footer row. The fill flag decides whether spare height goes to the body or to spacers
 * around it.
 */
package app.ink.music

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** One step: a back pixel top-left, a display heading, its content, then the footer. */
@Composable
private fun StepFrame(
        heading: String,
        onBack: () -> Unit,
        foot: @Composable RowScope.() -> Unit,
        /** Stretch the body to fill the page. */
        fill: Boolean = false,
        body: @Composable () -> Unit,
) {
    Column(
            Modifier.fillMaxSize().padding(horizontal = 64.dp, vertical = 56.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
    ) {
        Pixel(FOLD_LEFT, "back", Ink.mid, Modifier.padding(bottom = 24.dp), 4.dp, onBack)
        // Without fill, this spacer and the 1.3-weight one below split spare height 1:1.3, so
        // 230dp spare gives 100dp above the heading and 130dp below the body.
        if (!fill) Spacer(Modifier.weight(1f))
        BasicText(heading, style = headline(56.sp).copy(lineHeight = 60.sp))
        Spacer(Modifier.height(32.dp))
        if (fill) {
            // With fill, the body takes all spare height and the heading sits right under the back
            // pixel.
            Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.TopStart) { body() }
        } else {
            Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.TopStart) { body() }
            // Push short contents up toward the heading.
            Spacer(Modifier.weight(1.3f))
        }
        Spacer(Modifier.height(20.dp))
        // The footer always ends the column, 20dp below the body or its trailing spacer.
        Row(verticalAlignment = Alignment.CenterVertically) { foot() }
    }
}
