/*
 * Switches the app between its usual type and a dot-matrix look by putting fonts into Hand and
 * turning its dots on or off. The on flow and the marker file are meant to agree, and found is
 * only ever set to true.
 */
package app.ink.music

import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontVariation
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.platform.Font
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * The dot-matrix mode: Doto, Space Grotesk and Space Mono on the surfaces of [Hand], plus its dots.
 *
 * The mode persists as a marker file in [Home.dir] (`dot-matrix`) and comes on with the app when
 * present. [found] stays set once seen (`dot-matrix-found`).
 */
object DotMatrix {
    /** Doto, ExtraBold and full round. */
    val Doto = FontFamily(
        Font(
            "doto-round", bytes("doto"),
            weight = FontWeight.ExtraBold, style = FontStyle.Normal,
            variationSettings = FontVariation.Settings(FontVariation.weight(800), FontVariation.Setting("ROND", 100f)),
        )
    )
    /** Space Grotesk at weight 500. */
    val Grotesk = FontFamily(
        Font(
            "space-grotesk-500", bytes("space_grotesk"),
            weight = FontWeight.Medium, style = FontStyle.Normal,
            variationSettings = FontVariation.Settings(FontVariation.weight(500)),
        )
    )
    val GroteskBold = FontFamily(
        Font(
            "space-grotesk-700", bytes("space_grotesk"),
            weight = FontWeight.Bold, style = FontStyle.Normal,
            variationSettings = FontVariation.Settings(FontVariation.weight(700)),
        )
    )
    /** Space Mono, with the default weight and style. */
    val Mono = FontFamily(Font("space-mono", bytes("space_mono")))

    /**
     * The marker's presence alone means on; its contents are never read.
     */
    private val file = File(Home.dir, "dot-matrix")
    private val foundFile = File(Home.dir, "dot-matrix-found")

    val on = MutableStateFlow(file.exists())

    /** Whether the mode has been found before — stays true once set. */
    val found = MutableStateFlow(file.exists() || foundFile.exists())

    /** The mix level the detent snaps to: ln 22 / ln 1000 (≈0.447). */
    val A_AT = (Math.log(22.0) / Math.log(1000.0)).toFloat()

    /** Apply the mode to every surface it touches. Idempotent. */
    init {
        // This block follows the fonts and on in declaration order, so they are initialised before
        // apply reads them.
        apply()
    }

    /** Reads a bundled `.ttf` resource by name. */
    private fun bytes(name: String): ByteArray =
        DotMatrix::class.java.getResourceAsStream("/$name.ttf")!!.use { it.readBytes() }

    /**
     * The first call runs init; the surfaces are then set again from the current on value.
     */
    fun start() = apply()

    private fun apply() {
        Hand.headline = if (on.value) GroteskBold else null
        Hand.small = if (on.value) Mono else null
        Hand.display = if (on.value) Doto else null
        Hand.dots = on.value
    }

    /** Flip: filesystem, then the surfaces, then the flow. */
    fun set(value: Boolean) {
        // A failure to create or delete the marker is swallowed, so the mode still flips in memory
        // even when it cannot be saved.
        runCatching { if (value) file.createNewFile() else file.delete() }
        runCatching { foundFile.createNewFile() }
        // Turning the mode off still marks it found.
        found.value = true
        apply()
        on.value = value
    }

    /**
     * Compares in log space against 440 Hz with a tolerance of 0.03 × ln 1000 ≈ 0.207, so anything
     * from about 358 Hz to 541 Hz counts as A.
     */
    fun isA(hz: Double): Boolean = kotlin.math.abs(Math.log(hz / 440.0)) < 0.03 * Math.log(1000.0)

    /** The value the mix actually reaches for [t] — a level that reads as A snapped to [A_AT]. */
    fun detent(t: Float): Float = if (isA(FrequencyMix.hzOf(t))) A_AT else t
}
