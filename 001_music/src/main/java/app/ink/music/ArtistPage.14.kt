/*
 * Builds the artist page's top-songs section as one lazy-list item and maps each page error kind
 * to a headline and a detail text. The section slices the artist's top tracks and hands each slice
 * to the caller's chart composable. The error texts are chosen by a when over every error type.
 */
package app.ink.music

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

private val SONGS = 156.dp

/**
 * "top songs": the artist's top tracks as a numbered chart. Wide layouts set
 * it as two charts side by side, the first three and then the rest; narrow
 * layouts show one chart capped at [SONGS] wide.
 */
private fun androidx.compose.foundation.lazy.LazyListScope.artistTopSongs(
    artist: ArtistPage,
    wide: Boolean,
    rule: @Composable () -> Unit,
    chart: @Composable (Int, List<MusicItem.Song>) -> Unit,
) {
    // Only the first ten tracks are charted, so with 12 tracks the wide layout splits them 3 and
    // 7.
    val top = artist.topSongs.take(10)
    if (artist.topSongs.isNotEmpty()) item("tops") {
        Column(verticalArrangement = Arrangement.Top) {
            rule()
            Label("top songs")
            // Wide layout: two charts side by side (first three, then the
            // rest), each weighted to take half of the row.
            if (wide) {
                Row(horizontalArrangement = Arrangement.spacedBy(60.dp), verticalAlignment = Alignment.Top) {
                    // The Int passed to chart is where the slice starts in top, so the second
                    // slice begins at 3. With fewer than four songs, that slice is an empty list.
                    Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) { chart(0, top.take(3)) }
                    Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) { chart(3, top.drop(3)) }
                }
            } else {
                Box(Modifier.widthIn(max = SONGS), contentAlignment = Alignment.TopStart) { chart(0, top) }
            }
        }
    }
}

@Composable
internal fun ArtistPage.PageError.headline(): String = when (this) {
    is PageError.Auth -> "not signed in"
    is PageError.Subscription -> "this needs an account"
    is PageError.Region -> "sorry, not here"
    is PageError.Transient -> "couldn't reach it"
}

@Composable
internal fun ArtistPage.PageError.detail(): String = when (this) {
    is PageError.Auth -> message ?: "sign in to see this."
    is PageError.Subscription -> message ?: "this one needs a logged-in account."
    is PageError.Region -> message ?: "not available in your region."
    is PageError.Transient -> message ?: "try again in a moment."
}
