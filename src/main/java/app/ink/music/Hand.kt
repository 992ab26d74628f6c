/*
 * Holds process-wide font families and the dots flag, all null or false until something assigns
 * them.
 */
package app.ink.music

import androidx.compose.ui.text.font.FontFamily

/** Shared font families and the dots flag, volatile so every thread sees the latest value. */
object Hand {
    @Volatile var headline: FontFamily? = null
    @Volatile var small: FontFamily? = null
    @Volatile var display: FontFamily? = null
    @Volatile var dots: Boolean = false
}
