/*
 * builds the listen screen's lazy list sections, each function adding at most one item to a
 * LazyListScope. Most are gated by a shared cascading flag, while the on-repeat and playlist
 * shelves depend only on their own state. Items appear in the order the caller invokes these
 * functions. The open callback is handed down to the cards and tiles.
 */
package app.ink.music

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

/** offer to continue where listening left off */
private fun LazyListScope.continueCascade(cascading: Boolean, offer: Continue.Offer?) {
    // a null offer adds nothing even while cascading.
    if (cascading && offer != null)
        item { ContinueHere(offer) }
}

/** anniversary card for a past listen from history */
private fun LazyListScope.heardCascade(cascading: Boolean, f: History.Heard?) {
    if (cascading && f != null)
        item { Anniversary(f) }
}

/** dismissing the card sets knowMeShut */
private fun LazyListScope.knowMeCascade(cascading: Boolean, knowMeShut: MutableState<Boolean>) {
    // the click sets the state to true, so the next recomposition drops this card.
    if (cascading && !knowMeShut.value)
        item { KnowMe { knowMeShut.value = true } }
}

/** since you were here: what's new since sinceAt */
private fun LazyListScope.sinceCascade(cascading: Boolean, sinceLines: List<NewLine>, sinceAt: State<Long?>) {
    // the null check is what lets the next line's !! hold; empty lines also skip the card.
    if (cascading && sinceAt.value != null && sinceLines.isNotEmpty())
        item { SinceYouWereHere(sinceAt.value!!, sinceLines) }
}

private fun LazyListScope.doorsCascade(cascading: Boolean, open: (Boolean) -> Unit) {
    if (cascading) item { Doors(open) }
}

private fun LazyListScope.dialedInCascade(cascading: Boolean, open: (Boolean) -> Unit) {
    if (cascading) item { DialedInSheet(open) }
}

/** shown only with at least three songs on repeat */
private fun LazyListScope.onRepeatCascade(onRepeat: State<List<Song>>) {
    // two songs add nothing, three or more add the shelf under the fixed key "onRepeat", whether
    // or not cascading.
    if (onRepeat.value.size >= 3)
        item("onRepeat") { SongsShelf("ON REPEAT", "what you've played most this month", onRepeat.value) }
}

/** the user's uploads on youtube music */
private fun LazyListScope.uploadsCascade(cascading: Boolean, uploads: List<Song>) {
    if (cascading && uploads.isNotEmpty())
        item { SongsShelf("YOUR UPLOADS", "on youtube music", uploads) }
}

/** the user's youtube music playlists */
private fun LazyListScope.tubeListsCascade(tubeLists: State<List<TubeAlbum>>, open: (Boolean) -> Unit) {
    // also not gated by cascading, keyed "tubeLists".
    if (tubeLists.value.isNotEmpty()) item("tubeLists") {
        Column {
            Section("YOUR PLAYLISTS", "on youtube music")
            // each tile is keyed by its playlist url, so urls must be distinct.
            Shelf(content = {
                val lsAlbums = tubeLists.value
                items(lsAlbums, key = { it.url }) { al ->
                    AlbumTile(al) {
                        // mode is read at tap time, so useVideo true gives Video, otherwise Audio;
                        // the whole list goes along with the tapped album.
                        val pl = if (useVideo.value) Playlist.Mode.Video else Playlist.Mode.Audio
                        openCard(al, Surface.AUDIO, pl, lsAlbums, open)
                    }
                }
            })
        }
    }
}
