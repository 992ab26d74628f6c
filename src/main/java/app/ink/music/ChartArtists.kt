package app.ink.music

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

/** Every artist on the charts, split on ", ", normalized and deduplicated. The Spotify and
 * Apple lists count as empty when they fail. */
internal suspend fun CoroutineScope.chartArtists(now: Long): Set<String> = listOf(
    async { chart1(now) }, async { chart2(now) }, async { chart3(now) },
    async { runCatching { SpotifyLists.list("37i9dQZF1DX10zKzsJ2jva", "", 50, now) }.getOrDefault(emptyList()) },
    async { runCatching { GenreLists.apple("pl.f4d106fed2bd41149aaacabb233eb5eb", "", 100, now) }.getOrDefault(emptyList()) },
).awaitAll().flatten().flatMap { it.artist.split(", ") }.map(::norm).filter { it.isNotEmpty() }.toSet()

// The three Spotify charts CoolLists reads; a failing one counts as empty.
private fun chart1(now: Long) = runCatching { SpotifyLists.list("37i9dQZF1DXcBWIGoYBM5M", "", 50, now) }.getOrDefault(emptyList())
private fun chart2(now: Long) = runCatching { SpotifyLists.list("37i9dQZF1DX0XUsuxWHRQd", "", 50, now) }.getOrDefault(emptyList())
private fun chart3(now: Long) = runCatching { SpotifyLists.list("37i9dQZF1DX1lVhptIYRda", "", 50, now) }.getOrDefault(emptyList())
