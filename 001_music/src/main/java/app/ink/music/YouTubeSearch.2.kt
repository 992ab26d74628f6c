/*
 * Maps TubeVideos hits to Song values, each registered via YouTube.remember.
 */
package app.ink.music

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

it.seconds*1000L, 1,0,0,0,0,"youtube", art = "https://i.ytimg.com/vi/${it.id}/hqdefault.jpg")

YouTube.remember(song); song

}
}
