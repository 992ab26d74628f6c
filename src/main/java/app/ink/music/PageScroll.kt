/*
 * Stores each page's scroll pair in a concurrent map, and prunes entries for pages no longer on
 * the stack. pageList and pageGrid hand a page a list or grid state that starts where the page was
 * left and writes its place back when the page leaves the screen.
 */
package app.ink.music

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import java.util.concurrent.ConcurrentHashMap

/** A page's scroll, kept in memory. The key includes the page's position and identity. */
object PageScroll {
    val kept = ConcurrentHashMap<String, Pair<Int, Int>>()
    /** Drop the scrolls of pages that left the stack; scrolls of opened places (`place:` keys) stay. */
    fun stack(pages: List<Page>) {
        val now = pages.mapIndexed { i, p -> "$i:${p.hashCode()}" }.toSet()
        // The text before '#' must equal an "index:hashCode" from `now`, so a page that moves to
        // another index loses its kept scroll.
        kept.keys.removeIf { !it.startsWith("place:") && it.substringBefore("#") !in now }
    }
}

/** Whose scroll this is: "place:listen" for a place, "index:hashCode" for a page on the stack. */
val LocalPageKey = staticCompositionLocalOf { "place:" }

/** A list state that comes back where the page left it; [key] tells apart two lists of one page. */
@Composable
fun pageList(key: String = ""): LazyListState {
    val k = LocalPageKey.current + "#" + key
    val s = remember(k) { PageScroll.kept[k].let { LazyListState(it?.first ?: 0, it?.second ?: 0) } }
    DisposableEffect(k) { onDispose { PageScroll.kept[k] = s.firstVisibleItemIndex to s.firstVisibleItemScrollOffset } }
    return s
}

/** The grid form of [pageList]. */
@Composable
fun pageGrid(key: String = ""): LazyGridState {
    val k = LocalPageKey.current + "#" + key
    val s = remember(k) { PageScroll.kept[k].let { LazyGridState(it?.first ?: 0, it?.second ?: 0) } }
    DisposableEffect(k) { onDispose { PageScroll.kept[k] = s.firstVisibleItemIndex to s.firstVisibleItemScrollOffset } }
    return s
}
