/*
 * Holds composable content for an animated-visibility scope that covers the whole area with a
 * near-opaque black layer and centres a two-line prompt. The headline's wording depends on whether
 * Dropped.into is null when it composes.
 */
package app.ink.music

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Dimmed overlay telling the user what releasing the dragged items will do
internal val dropHintContent: @Composable AnimatedVisibilityScope.() -> Unit = {
    Box(
        Modifier.fillMaxSize().background(Ink.black.copy(alpha = 0.85f)), contentAlignment = Alignment.Center
    ) {
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
            // Dropped.into is read once into a local so the null check and the chosen text use the
            // same value. Non-null gives the add wording and null gives the play wording.
            val into = Dropped.into
            BasicText(
                if (into != null) "LET GO TO ADD" else "LET GO TO PLAY",
                style = headline(64.sp)
            )
            // A fixed 10 dp gap separates the 64 sp headline from the 14 sp hint line.
            Spacer(Modifier.height(10.dp))
            BasicText(
                "songs, a record's folder, a stack of them",
                style = pixel(14.sp, Ink.mid)
            )
        }
    }
}
