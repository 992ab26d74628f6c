/*
 * Renders one artist tile per grid index, pairing the artist with the cover tracks found under its
 * name.
 */
package app.ink.music

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

internal class ArtistsGridItem(
    private val items: List<ArtistEntry>,
    private val covers: Map<String, List<Song>>,
    private val open: (ArtistEntry) -> Unit
) : @Composable (LazyGridItemScope, Int) -> Unit {
    @Composable
    override operator fun invoke(
        scope: LazyGridItemScope,
        i: Int
    ) {
        val artist = items[i]
        // An artist with no entry in covers gets an empty track list rather than failing.
        val artistCovers = covers[artist.name] ?: emptyList()
        // Keyed on open and artist, so a new action is built whenever either changes.
        val openAction = remember(open, artist) { ArtistsOpenAction(open, artist) }
        ArtistTile(artist, artistCovers, openAction)
    }
}
