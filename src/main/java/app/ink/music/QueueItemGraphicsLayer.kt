/*
 * Layer block for one queue row. It reads drag, slide and dim state inside the graphics layer, so
 * the layer is redrawn when any of them changes.
 */
package app.ink.music

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.GraphicsLayerScope

/**
 * Moves the held row by the drag offset and every other row by its slide
 * offset while a row is lifted, all within `graphicsLayer`.
 */
class QueueItemGraphicsLayer(
    private val held: Boolean,
    private val lifted: Int?,
    private val aside: Animatable<Float, AnimationVector1D>,
    private val drag: MutableState<Float>,
    private val dim: State<Float>,
) : (GraphicsLayerScope) -> Unit {
    override fun invoke(graphicsLayer: GraphicsLayerScope) {
        // The held row follows the finger. With nothing lifted, every row sits at zero even if
        // aside has not yet snapped back.
        graphicsLayer.translationY = when {
            held -> drag.value
            lifted == null -> 0f
            else -> aside.value
        }
        // Alpha applies to every row, lifted or not.
        graphicsLayer.alpha = dim.value
    }
}
