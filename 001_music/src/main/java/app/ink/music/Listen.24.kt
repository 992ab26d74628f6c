/*
 * Adds the home screen's shelves to a lazy list: an hour shelf composed inside one item, then
 * optional made-for-you, Spotify and YouTube Music shelves that each add nothing when their data
 * is empty or absent. Taps on tiles go to the caller through the shared onOpen callback.
 */
package app.ink.music

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

// The hour shelf: what you play at this hour, or, with no hour history yet, the songs of a
// few of your own albums.
@Composable
private fun LazyItemScope.hourShelfItem(
    hourSongs: List<Song>,
    hourRecords: List<*>,
    now: Long,
    first: List<Album>,
    onOpen: (Any) -> Unit,
) {
    Column {
        // With no hour songs, plays every song of the given albums in album order, so albums of
        // three and two songs give five.
        val play = hourSongs.ifEmpty { first.flatMap { it.songs } }
        // A non-null Eggs greeting always wins the title; otherwise hourRecords alone picks both
        // title and subtitle, whichever list filled play.
        Section(
            Eggs.greeting() ?: if (hourRecords.isNotEmpty()) partOfDay(now) else "FROM YOUR SHELVES",
            if (hourRecords.isNotEmpty()) "what you play at this hour" else "a few of yours, a new few each day",
        ) { HourRecords(hourRecords, play) }
        BoxWithConstraints(Modifier.fillMaxWidth()) { hourShelfBoxContent(first, onOpen) }
    }
}

// Discover's made-for-you mixes, only when there are any.
private fun LazyListScope.madeForYouShelf(made: List<Discover.Mix>) {
    // The list only decides whether the item exists; MadeForYou gets none of it.
    if (made.isNotEmpty()) item { MadeForYou() }
}

// Spotify's home shelves, only while signed in.
private fun LazyListScope.spotifyHomeShelves(
    onOpen: (Any) -> Unit,
    spotifyPass: SpotifyCanvas.Pass?,
    spotifyHome: List<SpotifyHome.Section>,
) {
    // The pass only gates the shelves and is not passed on.
    if (spotifyPass != null) spotifyShelves(
        shelves = SpotifyHome.shelves(spotifyHome),
        onOpen = onOpen,
    )
}

// YouTube Music's own mixes, keyed by their url.
private fun LazyListScope.tubeMixesShelf(
    tubeMixes: List<TubeAlbum>,
    onOpen: (Any) -> Unit,
) {
    if (tubeMixes.isNotEmpty()) item {
        Column {
            Section("YOUR MIXES", "youtube music's, made for you")
            Shelf {
                // Lazy-list keys must be unique, so two mixes sharing a url would fail here.
                items(tubeMixes, key = { it.url }) { album -> AlbumTile(album) { onOpen(album) } }
            }
        }
    }
}
