/*
 * Holds one nullable name as Compose state, so readers recompose on change.
 */
package app.ink.music

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

class Opened { var name by mutableStateOf<String?>(null) }
