/*
 * Colour getters recompute from two Compose state flags on each read, so composables that read
 * them recompose when either flag changes.
 */
package app.ink.music

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color

// Theme state holder: mutable theme flags behind derived colour properties,
// so call sites switch between the paper and dark palettes by setting these values.
object Ink {
    /**
     * When true, the background turns light and the ink turns dark.
     */
    var paper by mutableStateOf(false)

    /**
     * Raises the alpha of mid from 0.70 to 0.85 and of dim from 0.35 to 0.55; line stays at 0.12.
     */
    var sun by mutableStateOf(false)

    val black: Color get() = if (paper) Color(0xFFF1F0EC) else Color.Black
    val ink: Color get() = if (paper) Color(0xFF0A0A0A) else Color(0xFFF1F0EC)
    /**
     * Built from ink, so it also follows paper.
     */
    val mid: Color get() = ink.copy(alpha = if (sun) 0.85f else 0.70f)
    val dim: Color get() = ink.copy(alpha = if (sun) 0.55f else 0.35f)
    val line: Color get() = ink.copy(alpha = 0.12f)
    val plate: Color get() = if (paper) Color(0xFFE4E3DE) else Color(0xFF141414)
}

// The colours of marks that stand out of the ink: the ink's own badge with black words on it,
// the amber of what is new, the faint of what is said aside, and the milk of a name that has
// something behind it. All but the amber follow paper as the ink does.
val INK: Color get() = Ink.ink
val INK_ON_ACCENT: Color get() = Ink.black
val AMBER = Color(0xFFFFB000)
val FAINT: Color get() = Ink.dim
val Milk: Color get() = Ink.ink
