/*
 * Holds the bar's size as a flow, read once from a file in home, clamped, and written back by
 * keep.
 */
package app.ink.music

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * The bar's size, kept from one run to the next.
 */
object Bar {
    /** The bounds the size is held within. */
    val LEAST = 72.dp
    val MOST = 168.dp

    private val file = File(Home.dir, "bar-height")

    val side = MutableStateFlow(
        (runCatching { file.readText().trim().toFloat() }.getOrNull()?.takeIf { it.isFinite() }?.dp ?: LEAST).coerceIn(LEAST, MOST)
    )

    /** Writes the current size to disk; a failure to write is ignored. */
    fun keep() = runCatching { file.writeText(side.value.value.toString()) }.let { }
}
