/*
 * Builds an artist screen from two sources: the remote page that Innertube.artist fetches and the
 * local library, filtered by canonical artist name. A name header, a one-line summary and a row of
 * actions sit stacked in a column. The actions play the remote top songs when there are any,
 * otherwise the local tracks, and they toggle following the artist.
 */
package app.ink.music

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale

@Composable
fun ArtistPage(name: String, id: String) {
    // The canonical name is the single key for the fetch, the library filter, the mix label and
    // the follow match, so spelling variants of one artist land on the same page.
    val shown = Artists.canonical(name)
    // the artist's page (channel id for subscribing, top songs, albums)
    val info by produceState<ArtistInfo?>(null, shown) { value = Innertube.artist(shown) }
    val i = info

    // this artist's tracks and records in the local library
    val theirs = library.filter { Artists.canonical(it.artist) == shown }
    // Album names are deduplicated so each local record counts once; five tracks from two albums
    // give 2.
    val records = theirs.map { it.album }.distinct()
    val tubeAlbums = i?.albums.orEmpty()

    // ifEmpty turns an empty top-song list into null, so local tracks are used both before the
    // page loads and when it has no songs.
    val playable = i?.topSongs?.ifEmpty { null } ?: theirs

    // audience, record count and how many are already in the library, on one quiet line
    val summary: @Composable () -> Unit = {
        val count = records.size + tubeAlbums.size
        BasicText(
            listOfNotNull(
                i?.audience?.takeIf { it.isNotEmpty() }?.lowercase(Locale.ROOT)
                    ?.replace("monthly audience", "a month"),
                count.takeIf { it > 0 }?.let { "$it " + if (it == 1) "record" else "records" },
                theirs.size.takeIf { it > 0 }?.let { "$it of yours" },
            ).joinToString("   ").ifEmpty { if (info == null) "reading it from youtube music" else "" },
            Modifier.padding(top = 8.dp, end = 56.dp, bottom = 8.dp),
            pixel(12.sp, Ink.mid),
        )
    }

    // play, shuffle, artist mix, similar and follow
    val actions: @Composable () -> Unit = {
        if (playable.isNotEmpty()) Row {
            Word("play", pixel(14.sp), Modifier.padding(end = 26.dp), 8.dp, onTap = {
                Player.play(playable, 0)
            })
            Word("shuffle", pixel(14.sp, Ink.mid), Modifier.padding(end = 26.dp), 8.dp, onTap = {
                Player.play(playable.shuffled(), 0)
            })
            MixWord("artist $shown", playable, Modifier.padding(end = 26.dp))
            // Radio mode is switched on before a one-track queue holding the first playable song
            // is started.
            Word("similar", pixel(14.sp, Ink.mid), Modifier.padding(end = 26.dp), 8.dp, onTap = {
                Player.radio(true); Player.play(
                listOf(
                    playable.first(),
                ),
            )
            })

            val following by Follows.all.collectAsState()
            // The match ignores case, so a follow stored under different capitalisation still
            // shows as following.
            val on = following.any { it.name.equals(shown, true) }
            // Keying on on rebuilds the lambda after each toggle, so the next tap flips back; the
            // fetched page id wins over the passed id once loaded.
            val onFollow = remember(shown, i, id, on) {
                {
                    Follows.set(shown,
                        i?.id ?: id,
                        !on)
                }
            }
            Word(if (on) "following" else "follow", pixel(14.sp, if (on) Ink.ink else Ink.mid), pad = 8.dp, onTap = onFollow)
        }
        MixProgress("artist $shown")
    }

    Column(Modifier.fillMaxWidth().padding(start = 56.dp, end = 16.dp)) {
        BasicText(shown, modifier = Modifier.padding(top = 22.dp, bottom = 4.dp), style = pixel(18.sp))
        summary()
        actions()
    }
}
