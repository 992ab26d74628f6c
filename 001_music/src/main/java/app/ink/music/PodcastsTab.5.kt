/*
 * Shows one podcast: a fixed-width column on the left with the cover art, title, author, episode
 * count, follow toggle, a play-the-newest action and the description, and an episode list on the
 * right. One effect keyed on feed loads the show in two steps on the IO dispatcher, and every
 * state holder is keyed on feed too, so opening another feed starts again from its own first
 * value. The follow status and the per-episode places come from Pods flows. Player.now is
 * collected here and handed to pageContent. Drawing the list, including the failed state and how
 * far it reaches, is left to pageContent.
 */
package app.ink.music

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * A show page. Starts from the show it was opened with, fills in the show and its episodes in the background, and marks the page failed when nothing could be read and no episodes are there.
 */
@Composable
fun ShowPage(feed: String, first: Podcasts.Show?, open: (Page) -> Unit, onClose: () -> Unit) {
    val scope = rememberCoroutineScope()
    // Starts from the show passed in and returns to it whenever feed changes, because remember is
    // keyed on feed.
    var show by remember(feed) { mutableStateOf(first) }
    var episodes by remember(feed) { mutableStateOf<List<Song>?>(null) }
    var failed by remember(feed) { mutableStateOf(false) }

    // A non-null fetchShow result fills the page first, and a non-null readShow result then
    // replaces both show and episodes. When readShow gives null but fetchShow already gave
    // episodes, failed stays false.
    LaunchedEffect(feed) {
        // Each episode becomes a Song through Pods.song, together with the show it came from.
        withContext(Dispatchers.IO) { Pods.fetchShow(feed) }?.let { (heard, list) -> show = heard; episodes = list.map { Pods.song(heard, it) } }
        val read = withContext(Dispatchers.IO) { Pods.readShow(feed) }
        if (read != null) {
            val (full, eps) = read
            show = full
            episodes = eps.map { Pods.song(full, it) }
        } else if (episodes == null) failed = true
    }

    val following by Pods.following.collectAsState()
    // The follow toggle reads this value, which is recomputed on every new following list by
    // matching the feed.
    val isFollowing = following.any { it.feed == feed }
    val places by Pods.places.collectAsState()
    val now by Player.now.collectAsState()
    val shownEp = now?.song?.id
    val shownPlaying = now?.playing
    // Keyed only on the current song's id and its playing flag, so Pods.load runs again when
    // either one changes but not when other fields of now change.
    LaunchedEffect(shownEp, shownPlaying) { Pods.load() }

    // Starts at 60 for each feed and goes to pageContent with a setter, so the list can change it.
    var shown by remember(feed) { mutableStateOf(60) }
    Column(Modifier.fillMaxSize()) {
        Close(onClose)

        Row(Modifier.fillMaxSize().padding(start = SIDE, top = 16.dp, end = SIDE)) {
            // THE FACE - art, then the word, then the way you keep it. It stays where it is.
            Column(Modifier.width(320.dp).fillMaxHeight().verticalScroll(rememberScrollState())) {
                // Keyed on feed and art, so Pods.face is called again only when one of them
                // changes.
                show?.let { CoverOf(remember(it.feed, it.art) { Pods.face(it) }, it.title, Modifier.size(320.dp), corner = 800) }
                Spacer(Modifier.height(16.dp))

                // When the show is not known yet, the title is empty.
                BasicText((show?.title.orEmpty()).uppercase(), style = headline(30.sp), maxLines = 4, overflow = TextOverflow.Ellipsis)

                show?.author?.takeIf { it.isNotBlank() }?.let {
                    BasicText(it.lowercase(), style = pixel(14.sp), modifier = Modifier.padding(top = 8.dp))
                }

                episodes?.let { BasicText("${it.size} episodes", style = pixel(12.sp, Ink.mid), modifier = Modifier.padding(top = 4.dp)) }
                Spacer(Modifier.height(16.dp))

                // The toggle acts on the isFollowing value from the last composition and runs in
                // this page's coroutine scope.
                show?.let { s ->
                    Word(
                        if (isFollowing) "FOLLOWING" else "FOLLOW",
                        style = headline(22.sp, color = if (isFollowing) Ink.ink else Ink.mid),
                        corner = 8.dp
                    ) { scope.launch { if (isFollowing) Pods.unfollow(s) else Pods.follow(s) } }
                }
                // Picks the first episode whose place is missing, which counts as 0, or is not
                // negative. With places {a: -1, b: 120} and episodes [a, b, c], b is picked. When
                // no episode qualifies, the action is not shown.
                episodes?.firstOrNull { (places[it.id] ?: 0L) >= 0L }?.let { newest ->
                    Word("play the newest", style = pixel(14.sp), modifier = Modifier.padding(top = 8.dp), corner = 8.dp) { Player.play(listOf(newest)) }
                }
                show?.about.orEmpty().takeIf { it.isNotBlank() }?.let {
                    BasicText(it.lowercase(), style = pixel(12.sp, Ink.mid).copy(lineHeight = 19.sp), modifier = Modifier.padding(top = 18.dp, bottom = 32.dp))
                }
            }

            Spacer(Modifier.width(40.dp))

            // THE EPISODES
            val lazyListState: LazyListState = pageList()
            LazyColumn(
                modifier = Modifier.weight(1f).fillMaxHeight().feather(lazyListState),
                state = lazyListState,
                contentPadding = PaddingValues(bottom = 32.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp)
            ) {
                // Receives this LazyListScope and every value it needs, so the episode rows, the
                // failed state and the shown count are all drawn there.
                pageContent(failed, episodes, shown, { shown = it }, open, places, now, this)
            }
        }
    }
}
