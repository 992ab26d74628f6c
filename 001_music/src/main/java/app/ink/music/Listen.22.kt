/*
 * Builds lazy-list sections of album and artist tiles. Each section item is a Column holding a
 * Section header and a Shelf whose content lambda receives a LazyListScope, and the matching
 * shelf-items helper adds one tile per entry to that scope. Tapping a tile calls open with the
 * album url or the artist id.
 */
package app.ink.music

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

/**
 * Albums are keyed by url, so two albums with the same url in one list would give a duplicate key,
 * which lazy lists reject.
 */
private fun tubeAlbumKey(it: TubeAlbum): Any = it.url

private fun recordsShelfItems(tubeRecords: State<List<TubeAlbum>>, open: (String) -> Unit, scope: LazyListScope) {
    scope.items(tubeRecords.value, key = { tubeAlbumKey(it) }) { album ->
        AlbumTile(album = album, onClick = { open(album.url) })
    }
}

@Composable
private fun recordsItem(tubeRecords: State<List<TubeAlbum>>, open: (String) -> Unit, scope: LazyItemScope) {
    Column {
        Section("YOUR RECORDS", "on youtube music")
        Shelf { recordsShelfItems(tubeRecords, open, this) }
    }
}

// The records section is only added when there is at least one record.
private fun LazyListScope.recordsSection(tubeRecords: State<List<TubeAlbum>>, open: (String) -> Unit) {
    if (tubeRecords.value.isNotEmpty()) {
        // The fixed key keeps this section's item identity stable while the records change.
        item(key = "tubeRecords") { recordsItem(tubeRecords, open, this) }
    }
}

private fun tubeFreshKey(it: TubeAlbum): Any = it.url

private fun freshShelfItems(tubeFresh: List<TubeAlbum>, open: (String) -> Unit, scope: LazyListScope) {
    scope.items(tubeFresh, key = { tubeFreshKey(it) }) { album ->
        AlbumTile(album = album, onClick = { open(album.url) })
    }
}

@Composable
private fun freshItem(tubeFresh: List<TubeAlbum>, open: (String) -> Unit, scope: LazyItemScope) {
    Column {
        Section("NEW FROM YOUR ARTISTS", "on youtube music, this year")
        Shelf { freshShelfItems(tubeFresh, open, this) }
    }
}

// Artists without an id fall back to their name for the key.
private fun artistKey(it: TubeArtist): Any = "f" + it.id.ifEmpty { it.name }

private fun artistShelfItems(tubeArtists: State<List<TubeArtist>>, open: (String) -> Unit, scope: LazyListScope) {
    scope.items(tubeArtists.value, key = { artistKey(it) }) { artist ->
        ArtistTile(artist = artist, onClick = { open(artist.id) })
    }
}
