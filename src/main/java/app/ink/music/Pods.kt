/*
 * The podcasts as the tab, the show pages, the player and the library see them. Podcasts keeps the
 * shows, follows and places on this machine (under Home.dir/podcasts); Pods holds them as state
 * flows for the screens, turns episodes into Songs the player plays, and saves where an episode
 * was left when the player tells it. Episode ids start with "e", as Song.episode reads them.
 */
package app.ink.music

import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.withContext

object Pods {
    init { start() }

    /** Tells Podcasts where to keep shows, follows and places; before sync asks for them. */
    fun start() {
        if (Podcasts.dir == null) Podcasts.dir = File(Home.dir, "podcasts")
    }

    /** The shows followed, newest follow first. */
    val following = MutableStateFlow<List<Podcasts.Show>>(emptyList())
    /** Recent episodes of the shows followed that are not heard yet. */
    val fresh = MutableStateFlow<List<Song>>(emptyList())
    /** Where each episode was left, in ms; a negative place means heard. */
    val places = MutableStateFlow<Map<String, Long>>(emptyMap())
    /** The chart's shows; null until read. */
    val top = MutableStateFlow<List<Podcasts.Show>?>(null)
    /** The shows a search found; null while it runs. */
    val found = MutableStateFlow<List<Podcasts.Show>?>(null)

    /** Reads follows, places and fresh episodes from what is kept here. */
    suspend fun load() = withContext(Dispatchers.IO) {
        following.value = Podcasts.following()
        places.value = Podcasts.places().mapValues { it.value.first }
        fresh.value = Podcasts.fresh().map { (s, e) -> song(s, e) }
    }

    /** Shows what is kept, then reads the chart (once) and the followed feeds that are stale. */
    suspend fun refresh() {
        load()
        if (Local.on) return
        withContext(Dispatchers.IO) {
            if (top.value.isNullOrEmpty()) top.value = Podcasts.top()
            Podcasts.refresh()
        }
        load()
    }

    /** Shows by name, or the show a pasted feed address names; short queries find nothing. */
    suspend fun find(q: String) {
        val t = q.trim()
        found.value = null
        if (t.length < 2) return
        // Waits out fast typing: a newer query cancels this one while it waits.
        delay(450)
        found.value = withContext(Dispatchers.IO) {
            if (t.startsWith("http")) listOfNotNull(Podcasts.fetch(t)?.first) else Podcasts.search(t)
        }
    }

    /** The show and episodes kept here for a feed; no network. */
    fun fetchShow(feed: String): Pair<Podcasts.Show, List<Podcasts.Episode>>? = Podcasts.kept(feed)

    /** The feed read afresh; null when it can't be read. */
    fun readShow(feed: String): Pair<Podcasts.Show, List<Podcasts.Episode>>? = Podcasts.fetch(feed)

    suspend fun follow(s: Podcasts.Show) {
        withContext(Dispatchers.IO) { Podcasts.follow(s, true); Podcasts.fetch(s.feed) }
        load()
    }

    suspend fun unfollow(s: Podcasts.Show) {
        withContext(Dispatchers.IO) { Podcasts.follow(s, false) }
        load()
    }

    /** An episode as the player plays it: the show is its album, the show's author its artist. */
    fun song(s: Podcasts.Show, e: Podcasts.Episode): Song =
        Song(e.id, e.url, e.title, s.author.ifEmpty { s.title }, s.title, s.feed, s.author, e.length, 1, 0, 0,
            modified = e.published, art = e.art ?: s.art, source = "podcast")

    /** The episode an id names, if any show kept here has it. */
    fun song(id: String): Song? = Podcasts.episode(id)?.let { (s, e) -> song(s, e) }

    /** A show as a Song, for its cover. */
    fun face(s: Podcasts.Show): Song =
        Song(s.id, "", s.title, s.author, s.title, s.feed, s.author, 0L, 1, 0, 0, art = s.art, source = "podcast")

    /** The page of the show an episode belongs to. */
    fun page(e: Song): Page? = Podcasts.episode(e.id)?.first?.let { Page.Show(it.feed, it) }

    /** The episode's notes, or "" when there are none. */
    fun notes(id: String): String = Podcasts.episode(id)?.second?.notes.orEmpty()

    /** A word on where an episode stands: heard, minutes left, or its length. */
    fun said(e: Song, place: Long): String = when {
        place < 0 -> "heard"
        place > 0 && e.duration > place -> "${((e.duration - place) / 60_000L).coerceAtLeast(1)} min left"
        e.duration > 0 -> "${(e.duration / 60_000L).coerceAtLeast(1)} min"
        else -> ""
    }

    /** Keeps where an episode was left; within its last 30 seconds it counts as heard. */
    fun keep(e: Song, ms: Long, duration: Long) {
        if (!e.episode) return
        val place = if (duration > 0 && ms >= duration - 30_000L) -1L else ms
        Podcasts.setPlace(e.id, place)
        places.value = places.value + (e.id to place)
        if (place < 0) fresh.value = fresh.value.filter { it.id != e.id }
    }
}
