/*
 * Draws a small 5 dp square dot filled with a given color, with a white layer underneath whose
 * opacity comes from a glow value.
 */
package app.ink.music

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * The white rectangle is painted first and the color fill over the same bounds, and glow is
 * clamped, so 1.5 gives full alpha and -0.2 gives none.
 */
@Composable
private fun Dot(color: Color, glow: Float) {
    // A soft bloom behind the dot, whose strength follows glow.
    // The dot itself is a plain square.
    Box(Modifier
        .width(5.dp).height(5.dp)
        .drawBehind { drawRect(color = Color.White, alpha = glow.coerceIn(0f, 1f)) }
        .background(color))
}
