package app.ink.music

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import kotlinx.coroutines.flow.StateFlow

@Composable
fun <T> StateFlow<List<T>>.shown(said: (T) -> Pair<String, String>): List<T> {
    val all by collectAsState()
    val kept by Blocked.kept.collectAsState()
    return remember(all, kept) {
        if (kept.artists.isEmpty() && kept.songs.isEmpty()) all
        else all.filterNot { t -> val (song, artist) = said(t); Blocked.hides(song, artist) }
    }
}

@Composable
fun <T> List<T>.unblocked(said: (T) -> Pair<String, String>): List<T> {
    val kept by Blocked.kept.collectAsState()
    return remember(this, kept) {
        if (kept.artists.isEmpty() && kept.songs.isEmpty()) this
        else filterNot { t -> val (song, artist) = said(t); Blocked.hides(song, artist) }
    }
}

@Composable
fun shownSongs(songs: List<Song>): List<Song> {
    val kept by Blocked.kept.collectAsState()
    return remember(songs, kept) {
        if (kept.artists.isEmpty() && kept.songs.isEmpty()) songs
        else songs.filterNot { Blocked.hides(it) }
    }
}
