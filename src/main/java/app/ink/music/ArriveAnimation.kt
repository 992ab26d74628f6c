/*
 * Drives a 0-to-1 arrival value, staggered so items with a higher order start later, and restarted
 * from scratch on each change of the optional trigger state.
 */
package app.ink.music

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshotFlow
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest

/** Runs the arrival once, or, when `again` is given, again each time its value changes,
 *  cancelling a run still in progress. */
internal suspend fun arriveAnimation(again: State<Int>?, t: Animatable<Float, AnimationVector1D>, order: Int) =
    if (again == null) animateArrive(t, order) else snapshotFlow { again.value }.collectLatest { animateArrive(t, order) }

// Snap to 0, wait 50 ms per place in the order, then animate up to 1.
private suspend fun animateArrive(t: Animatable<Float, AnimationVector1D>, order: Int) {
    // Snapping first makes a rerun start from 0, not from wherever a cancelled run stopped.
    t.snapTo(0f)
    // Order 3 waits 150 ms, so it reaches 1 after 410 ms in all.
    delay(order * 50L)
    t.animateTo(1f, tween(260, easing = Motion.expo))
}
