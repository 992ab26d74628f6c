/*
 * Shows the welcome flow one step at a time: a Step held in MutableState picks the screen to
 * compose, and each screen's callbacks move that state forward or back or end the flow through
 * Welcome.finish(). Helpers supply the fade between steps, a face song read from JSON, and a
 * sideways drift layer.
 */
package app.ink.music

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.core.tween
import androidx.compose.animation.togetherWith
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.unit.dp
import org.json.JSONObject
import kotlin.math.sin

/** Step transition: the new step fades in after a short delay while the old one fades out. */
private fun AnimatedContentTransitionScope<Step>.welcomeTransition() =
    (fadeIn(tween(260, 60, Motion.expo)))
        .togetherWith(fadeOut(tween(140)))

/**
 * Each callback is wrapped in remember, so recomposition hands the screen the same lambda
 * instance.
 */
@Composable
private fun AnimatedContentScope.StepContent(s: Step, step: MutableState<Step>) {
    when (s) {
        Step.HELLO -> Hello(remember { { step.value = Step.PHONE } })
        // Pairing ends the flow at once, skipping MUSIC and LIKE, while going back first calls
        // TubeAccount.stop().
        Step.PHONE -> PhoneStep(
            onPaired = remember { { Welcome.finish() } },
            onSkip = remember { { step.value = Step.MUSIC } },
            onBack = remember { { TubeAccount.stop(); step.value = Step.HELLO } },
        )
        Step.MUSIC -> MusicStep(
            onBack = remember { { step.value = Step.PHONE } },
            onNext = remember { { step.value = Step.LIKE } },
        )
        Step.LIKE -> LikeStep(
            onBack = remember { { step.value = Step.MUSIC } },
            onDone = remember { { Welcome.finish() } },
        )
    }
}

/** The face song for one key of the faces JSON, using the key's value. */
private fun JSONObject.faceFor(key: String): Song = faceSong(key, getString(key))

/**
 * The offset swings between ±170dp; with way = 1 and p + lag = π/2 it is a full 170dp right, and
 * way = -1 mirrors it.
 */
private fun driftLambda(way: Int, p: State<Float>, lag: Float): GraphicsLayerScope.() -> Unit = {
    translationX = way * 170.dp.toPx() * sin(p.value + lag)
}
