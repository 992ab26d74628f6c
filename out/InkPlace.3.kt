/*
 * Renders a radio section with a row of genre-family chips above a shelf of curated stations,
 * filtered by the chosen chip and ordered by star. One state holds the selected key: the chips
 * receive it and the filter reads it, so a change recomputes the list and rebuilds the shelf.
 */
package app.ink.music

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** The genre families we filter by. */
private data class RadioKind(val key: String, val genres: Set<String>)

/**
 * Order matters because kindOf takes the first family containing a genre, so "dance" maps to pop
 * rather than dance.
 */
private val RADIO_KINDS = listOf(
    RadioKind("pop", setOf("pop", "dance", "happy hardcore", "eurodance", "schlager", "top 40", "hit")),
    RadioKind("electronic", setOf("techno", "house", "electronic", "trance", "breaks", "edm", "club", "synthpop", "synthwave")),
    RadioKind("rock", setOf("rock", "metal", "punk", "alternative", "emo", "indie")),
    RadioKind("dance", setOf("dance", "hip-hop", "hip hop", "rap", "trap", "drum and bass", "jungle", "breakbeat")),
    RadioKind("chill", setOf("chill", "ambient", "eurobeat")),
)

@Composable
fun InkRadio(air: List<Curation.Aired>) {
    // Selected kind key; null shows every curated station.
    val kindState = remember { mutableStateOf<String?>(null) }
    val kind by kindState
    /**
     * Recomputed only when kind changes, with the highest star first.
     */
    val stations = remember(kind) {
        Stations.curated()
            .filter { kind == null || kindOf(it) == kind }
            .sortedByDescending { it.star }
    }
    Column {
        Section("INK RADIO", "the stations we keep: real djs, picked by people")
        Shelf(modifier = Modifier.padding(bottom = 14.dp)) {
            // The chips receive the state itself so they can change the selection.
            radioKindChips(kindState, this)
        }
        // Rebuild the station shelf whenever the selected kind changes.
        key(kind) {
            Shelf {
                radioStationCards(stations, air, this)
            }
        }
    }
}

private fun kindOf(c: Stations.Curated): String {
    // "Synthwave, Ambient" becomes "synthwave", which gives electronic, and later genres are
    // ignored.
    val first = c.genre.split(",").first().trim().lowercase()
    // A genre in no family yields "free".
    return RADIO_KINDS.firstOrNull { first in it.genres }?.key ?: "free"
}
