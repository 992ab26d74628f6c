/*
 * Runs a YouTube search as up to four filtered queries in the caller's coroutine scope. Each query
 * goes through ask, which turns a failed query into a logged null. searchTubes then waits for the
 * results, returns null when every checked query failed, and trims each list.
 */
package app.ink.music

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import org.schabi.newpipe.extractor.InfoItem
import org.schabi.newpipe.extractor.channel.ChannelInfoItem
import org.schabi.newpipe.extractor.playlist.PlaylistInfoItem
import org.schabi.newpipe.extractor.search.SearchInfo
import org.schabi.newpipe.extractor.stream.StreamInfoItem

// One sweep of YouTube for the search screen: music-tab songs, records,
// artists and playlists. Each ask is its own attempt, so a failure only
// loses that lane.
private suspend fun CoroutineScope.searchTubes(all: Boolean, q: String): TubeFound? {
    // When Local.on is set, an empty result comes back at once and nothing is asked of YouTube.
    if (Local.on) return TubeFound()
    // If Pipe.init fails, the caller gets null, the same as a search where every lane failed.
    runCatching { Pipe.init() }
        .onFailure { Log.d("youtube: $it"); return null }
    val f = YouTube.yt.searchQHFactory
    val songs = ask(f, q, "music_songs", "songs") {
        it.filterIsInstance<StreamInfoItem>().map { YouTube.song(it) }
    }
    val records = ask(f, q, "music_albums", "records") {
        it.filterIsInstance<PlaylistInfoItem>().map {
            TubeAlbum(it.url, it.name, it.uploaderName ?: "", Pipe.best(it.thumbnails))
        }
    }
    // Artists and playlists are only asked for on a full search.
    val artists = if (all) ask(f, q, "music_artists", "artists") {
        it.filterIsInstance<ChannelInfoItem>().map {
            val s = Pipe.best(it.thumbnails)
            // The UC id from the channel url.
            val id = Regex("/channel/(UC[A-Za-z0-9_-]+)").find(it.url)?.groupValues?.get(1)
                ?: ""
            TubeArtist(it.name, s, id)
        }
    } else null
    val lists = if (all) ask(f, q, "music_playlists", "playlists") {
        it.filterIsInstance<PlaylistInfoItem>().map {
            TubeAlbum(it.url, it.name, it.uploaderName ?: "", Pipe.best(it.thumbnails))
        }
    } else null
    // All the asks were started above before any await, so they run at the same time.
    val s = songs.await(); val r = records.await()
    val a = artists?.await()
    // Songs, records and artists all failing counts as a failed search.
    if (s == null && r == null && a == null) return null
    return TubeFound(
        (s ?: emptyList()).take(20),
        (r ?: emptyList()).take(12),
        (a ?: emptyList()).take(8),
        (lists?.await() ?: emptyList()).take(12),
    )
}

private fun <T> CoroutineScope.ask(
    f: org.schabi.newpipe.extractor.linkhandler.SearchQueryHandlerFactory,
    q: String, filter: String, what: String, read: (List<InfoItem>) -> List<T>,
): Deferred<List<T>?> = async {
    // The failure is caught inside the async block, so it completes with null and no exception is
    // rethrown from await.
    runCatching {
        SearchInfo.getInfo(
            YouTube.yt, f.fromQuery(q, listOf(filter), ""),
        ).relatedItems.let(read)
    }.onFailure { Log.d("youtube $what: $it") }.getOrNull()
}

/*
 * Maps TubeVideos hits to Song values, each registered via YouTube.remember.
 */

// Searches TubeVideos for videos only: results of unknown length or one to ten minutes.

// Ids get a "y" prefix and the video thumbnail rides the Song as its art.

internal suspend fun searchYouTube(q: String) : List<Song> {

// With Local.on, nothing is searched.
if (Local.on) return emptyList()

return TubeVideos.search(q).filter { it.seconds == 0 || it.seconds in 60..600 }.map {

val (title, artist) = Pipe.tidy(it.title,it.channel)

// An empty tidied title or artist falls back to the raw field, and the artist lastly to "unknown";
// 240 seconds becomes 240000.
val song = Song("y"+it.id,"", title.ifEmpty{it.title}, artist.ifEmpty{it.channel.ifEmpty{"unknown"}},"", "y"+it.id, artist.ifEmpty{it.channel},

it.seconds*1000L, 1,0,0, source = "youtube", art = "https://i.ytimg.com/vi/${it.id}/hqdefault.jpg")

YouTube.remember(song); song

}
}
