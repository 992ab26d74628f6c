/*
 * holds one app-wide observable flag for the player's side.
 */
package app.ink.music

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

// observable flag for which side the player is on; true means right.
object PlayerSide {
    /**
     * starts false, and writes recompose its readers.
     */
    var right: Boolean by mutableStateOf(false)
}
