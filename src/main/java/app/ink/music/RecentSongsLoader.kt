package app.ink.music

import kotlinx.coroutines.CoroutineScope

/* Up to four recent songs, one per first artist, newest first; songs found
   neither in the library nor among the known YouTube ones are skipped. */
private val RecentSongsLoader: suspend CoroutineScope.() -> List<Song> = {
    History.read()
        .asReversed()
        .distinctBy { it.artist.substringBefore(", ").lowercase() }
        .mapNotNull { Library.song(it.id) ?: YouTube.known(it.id) }
        .take(4)
}
