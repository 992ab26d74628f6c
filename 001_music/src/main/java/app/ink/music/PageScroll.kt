/*
 * Stores each page's scroll pair in a concurrent map, and prunes entries for pages no longer on
 * the stack.
 */
package app.ink.music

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
