/*
 * Renders a header above a shelf of mood tiles, each showing optional art looked up by mood name
 * in Moodboard's kept state. Clicking a tile stores that mood's name, which then replaces the
 * header subtitle.
 */
package app.ink.music

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * The "RIGHT NOW" shelf: a section header followed by a row of mood tiles for the
 * current moment.
 */
@Composable
fun InkMoodsShelf() {
    // Keyed on Unit, so start runs once when the shelf enters composition, not on each
    // recomposition.
    androidx.compose.runtime.LaunchedEffect(Unit) { Moodboard.start() }
    // Recomposes whenever kept emits; a mood with no entry gets null art, so its tile shows only
    // its name.
    val kept by Moodboard.kept.collectAsState()
    val scope = rememberCoroutineScope()
    // Subtitle override; null falls back to the spoken mood summary.
    var said by remember { mutableStateOf<String?>(null) }
    androidx.compose.foundation.layout.Column(
        modifier = androidx.compose.ui.Modifier,
        verticalArrangement = androidx.compose.foundation.layout.Arrangement.Top,
        horizontalAlignment = androidx.compose.ui.Alignment.Start,
    ) {
        Section("RIGHT NOW", said ?: "moods for ${Moods.said()}, then the rest")
        // Remembered without keys, so the tile list stays fixed for this composition's lifetime.
        val now = remember { InkMoods.now() }
        Shelf(verticalAlignment = Alignment.Bottom) {
            // Each click sets said to that mood's name, overriding the subtitle until another tile
            // is clicked.
            items(now) { mood ->
                MoodTile(mood, kept[mood.name]) { said = mood.name }
            }
        }
    }
}

/** One mood tile, wrapped in a context menu whose only entry opens it. */
@Composable
fun MoodTile(m: InkMoods.Mood, art: String?, side: Dp = 170.dp, onClick: () -> Unit) {
    // The menu's items are data: groups of (label, action) pairs.
    val menu = remember(onClick) { { listOf(listOf("open" to onClick)) } }
    WithMenu(menu) {
        // The whole column runs the same handler as the menu's open entry; side sets its width,
        // 170.dp by default.
        Column(Modifier.width(side).clickable(onClick = onClick)) {
            if (art != null) Text(art)
            Text(m.name)
        }
    }
}
