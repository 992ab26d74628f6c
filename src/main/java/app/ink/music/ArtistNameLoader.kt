package app.ink.music

import kotlinx.coroutines.CoroutineScope

/* The first artist of the song heard last, or "" when there is none. */
private val ArtistNameLoader: suspend CoroutineScope.() -> String = {
    History.read().lastOrNull()?.artist?.substringBefore(", ") ?: ""
}
