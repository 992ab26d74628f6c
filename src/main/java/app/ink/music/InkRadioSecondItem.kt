/*
 * Renders one curated station tile with the first aired entry whose station equals the song id, or
 * null if none matches.
 */
package app.ink.music

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

class InkRadioSecondItem(
    private val items: List<Any?>,
    private val air: List<Curation.Aired>,
    private val stations: List<Stations.Curated>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        val c = items.get(i) as Stations.Curated
        StationTile(
            c,
            air.firstOrNull { (it.station == c.song.id) },
            remember(stations, c) { InkRadioPlayAction(stations, c) },
        )
    }
}
