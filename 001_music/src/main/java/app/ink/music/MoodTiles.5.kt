/*
 * Builds an artist headline tile. The artist's info is collected as Compose state keyed by name,
 * and the picture shows a black placeholder, a photo-based cover or a name-drawn cover. A tap
 * opens the artist page, and the content is laid out within the tile's constraints.
 */
package app.ink.music

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp

/** Collects the artist's info for [name]; null until the first value arrives. */
@Composable
private fun rememberArtist(name: String): ArtistInfo? = produceState<ArtistInfo?>(null, name) {
    // Since name is a produceState key, a new name cancels this collection and starts another, and
    // each emission replaces the shown value.
    Artists.of( name, "").collect { value = it }
}.value

/** The artist's picture: a black box while the info loads, the photo when there is one,
 *  otherwise a cover drawn from the name. */
@Composable
private fun ArtistPicture(name: String, info: ArtistInfo?, side: Dp) {
    when {
        info == null -> Box(Modifier.fillMaxSize().background(Ink.black))
        info.photo != null -> {
            // Keyed on the photo, so the song is rebuilt only when the photo changes, not on every
            // recomposition.
            val song = remember(info.photo) { faceSong(name, info.photo, fallback = true) }
            CoverOf(song, name, Modifier.fillMaxSize(), px = 600)
        }
        else -> NameCover(name, side)
    }
}

/** A headline tile for one artist; tapping it opens the artist page. */
@Composable
private fun Headliner(name: String, played: Boolean, open: (Page) -> Unit, modifier: Modifier) {
    val info = rememberArtist(name)
    // Falls back to the given name and an empty id while the info is missing.
    val page = remember(open, info, name) {
        { open(Page.Artist(info?.name ?: name, info?.id ?: "")) }
    }
    // Passing the constraints scope lets the content read the tile's measured size.
    BoxWithConstraints(modifier) { HeadlinerContent(page, name, info, played, this) }
}
