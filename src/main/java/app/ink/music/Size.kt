/*
 * Keeps the UI scale as a state flow seeded from a saved file, falling back to a screen-derived
 * fit; set clamps, rounds and persists changes, and the step methods also bump a counter.
 */
package app.ink.music

import java.awt.GraphicsEnvironment
import java.io.File
import kotlin.math.roundToInt
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * UI scale — user-tunable and persisted.
 */
object Size {
    private val file = File(Home.dir, "size")
    /** Explicit choice, else null = track the display. */
    val chosen = MutableStateFlow(runCatching { file.readText().trim().toFloat() }.getOrNull())

    /** The offered steps. */
    val CHOICES = listOf(0.8f, 0.9f, 1.0f, 1.1f, 1.2f, 1.35f, 1.5f, 1.75f, 2.0f)

    /**
     * No saved choice: the primary monitor's pixel height over 1440, read once, snapped
     * to a twentieth and kept within 1.0..2.0.
     */
    val fit: Float by lazy {
        // A failed screen query gives 0, which the clamp lifts to 1.0; a 2160-pixel screen gives
        // 1.5.
        val tall = runCatching {
            GraphicsEnvironment.getLocalGraphicsEnvironment()
                .defaultScreenDevice.defaultConfiguration.bounds.height
        }.getOrNull() ?: 0
        ((tall / 1440f * 20).roundToInt() / 20f)
            .coerceIn(1.0f, 2.0f)
    }

    /**
     * The factor actually in force: the saved choice, else the [fit].
     */
    fun of(chosen: Float?): Float = chosen ?: fit

    /** Bumped each time the size buttons step the scale. */
    val stepped = MutableStateFlow(0)

    /** Saves a size, clamped to 0.75..2.5 and rounded to the nearest twentieth; null clears it. */
    fun set(to: Float?) {
        // Example: 1.33 stays within range, times 20 is 26.6, which rounds to 27, giving 1.35.
        chosen.value = to?.coerceIn(0.75f, 2.5f)?.let { (it * 20).roundToInt() / 20f }
        runCatching {
            // Deleting the file makes the next start track the display again; file errors are
            // swallowed.
            if (to == null) file.delete()
            else Home.write(file, chosen.value.toString())
        }
    }

    /**
     * Steps from the factor in force, so with nothing saved the first step saves fit plus 0.1.
     */
    fun bigger() = set(of(chosen.value) + 0.1f).also { stepped.value++ }
    fun smaller() = set(of(chosen.value) - 0.1f).also { stepped.value++ }
}
