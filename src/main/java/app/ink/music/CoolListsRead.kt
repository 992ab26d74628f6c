/*
 * Builds the shelf of curated playlists held in CoolLists._lists, first seeding it from the disk
 * cache and then refreshing it from the network when that cache is stale. Mood pages are read,
 * their RDCLAK playlists opened for artist names, and each list is scored against the listener's
 * artists, the critics' picks and the chart artists. One semaphore limits both the page reads and
 * the playlist opens to four requests at a time. CoolLists.readAt, shared across calls, stops
 * repeat reads within ten minutes, and the top thirty lists are published and written back to the
 * cache.
 */
package app.ink.music

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.util.concurrent.ConcurrentHashMap

// Sweeps the mood shelves for curated playlists (RDCLAK sets, no chart lists)
// and keeps those whose artists you know: from your plays or your library,
// or the critics' picks you don't know yet. Lists that lean on chart artists
// are dropped. The result is cached in cool-lists.json.
internal suspend fun CoroutineScope.readCoolLists() {
    val file = File(Home.dir, "cool-lists.json")
    // A missing file or bad JSON gives null here, so the call goes on to a fresh read.
    val kept = runCatching { JSONObject(readText(file)) }.getOrNull()
    // The cache only fills an empty shelf, so lists already in memory are never replaced by older
    // disk data.
    if (CoolLists._lists.value.isEmpty()) kept?.optJSONArray("lists")?.let { a ->
        CoolLists._lists.value = (0 until a.length()).mapNotNull { a.optJSONObject(it) }.map { o ->
            CoolLists.Cool(
                TubeAlbum(
                    o.getString("url"), o.getString("title"),
                    o.optString("why"), o.optString("art").ifEmpty { null }
                ), o.optDouble("score")
            )
        }
    }
    val now = System.currentTimeMillis()
    // A version-2 cache younger than a day (86,400,000 ms) ends the call, while an older version
    // or a missing "at" (read as 0) forces a new read.
    if (kept?.optInt("v") == 2 && now - kept.optLong("at") < 86_400_000L) return
    if (now - CoolLists.readAt < 10 * 60_000L) return
    // readAt is stamped before any network work, so a failing or overlapping call within ten
    // minutes returns early instead of repeating the sweep.
    CoolLists.readAt = now
    val yt = InnerTube()
    // Only the near moods and the moods the listener has opened are read.
    val topRax = Moods.counts.value.filter { it.value > 0 }.keys
        .mapTo(HashSet()) { it.lowercase() }
    val mine = runCatching { yt.moods() }.getOrDefault(emptyList())
        .filter { it.title.lowercase().let { t -> t in CoolLists.NEAR || t in topRax } }
    val gate = Semaphore(4)
    // Curated playlists only: RDCLAK sets that are not chart lists.
    val found = coroutineScope {
        mine.map { m ->
            async { gate.withPermit { runCatching { yt.mood(m.params) }.getOrDefault(emptyList()) } }
        }.awaitAll().flatten()
    }.flatMap { it.items }
        .filter { it.kind == InnerTube.Kind.PLAYLIST
            && it.id.removePrefix("VL").startsWith("RDCLAK")
            && !CoolLists.CHART.containsMatchIn(it.title) }
        .distinctBy { it.id }
    // The artists of every found list, read a few at a time.
    val artists = ConcurrentHashMap<String, List<String>>()
    coroutineScope {
        found.map { p -> launch { gate.withPermit {
            // Only the text before the first " • " of each artist line is kept. A playlist that
            // fails to open gets no entry and is later dropped for having no artists.
            runCatching { yt.openPlaylist(p.id) }.getOrNull()?.tracks
                ?.map { tp -> (tp.artist ?: "").split(" • ").first().trim() }
                ?.filter { it.isNotEmpty() && it != "@" }?.let { artists[p.id] = it }
        } } }.joinAll()
    }
    // Yours: artists you played at least twice and the album artists of
    // your library. The critics: the artists of the picked records and songs.
    val yours = HashSet<String>().apply {
        for ((key, count) in Listened.now.value.plays)
            // Only play keys starting with "a:" count, and one play is not enough.
            if (key.startsWith("a:") && count >= 2) add(norm(key.removePrefix("a:")))
        Library.songs.value.forEach { add(norm(it.albumArtist)) }
    }
    val reviewed = (Picks.records.value + Picks.songs.value).flatMap { it.pick.artist.split(", ") }
        .mapTo(HashSet()) { norm(it) }
    // The artists on the current charts.
    val charts = coroutineScope { chartArtists(now) }
    val cools = found.mapNotNull { p ->
        val bill = (artists[p.id] ?: emptyList())
            .map { it.trim() }.filter { it.isNotEmpty() && it != "@" }.distinctBy { norm(it) }
        if (bill.isEmpty()) return@mapNotNull null
        val faces = bill.map { norm(it) }
        // A list is dropped once at least a fifth of its distinct artists are on the charts: with
        // one chart artist out of five, 1/5 = 0.2 drops it.
        if (faces.count { it in charts }.toDouble() / faces.size >= 0.2) return@mapNotNull null
        val ours = bill.filter { norm(it) in yours }
        // A critics' artist the listener already knows counts only as theirs, never as fresh.
        val fresh = bill.filter { norm(it) in reviewed && norm(it) !in yours }
        // Only lists with your artists or the critics' fresh ones qualify.
        if (ours.isEmpty() && fresh.isEmpty()) return@mapNotNull null
        // With ours = Air, Low and Can this reads "air, low and 1 more of yours", and with only
        // Air it reads "air, yours".
        val why = if (ours.isNotEmpty()) ours.take(2).joinToString(", ") { it.lowercase() } +
            (if (ours.size > 2) " and ${ours.size - 2} more of yours" else ", yours")
        else "the critics' " + fresh.take(2).joinToString(", ") { it.lowercase() } +
            (if (fresh.size > 2) " and ${fresh.size - 2} more" else "")
        // Your artists weigh most, the critics' next; the chart share counts against.
        CoolLists.Cool(TubeAlbum("https://music.youtube.com/playlist?list=${p.id.removePrefix("VL")}",
            p.title, why, p.art), ours.size * 2.0 + fresh.size * 1.5 - (faces.count { it in charts }.toDouble() / faces.size) * 4)
    }.sortedByDescending { it.score }.take(30)
    Log.d("cool lists: ${cools.size} of ${found.size} read from ${mine.size} moods")
    // An empty reading keeps the lists already shown.
    if (cools.isNotEmpty()) CoolLists._lists.value = cools
    // The cache is written even when no list qualified, with a new "at" that blocks rereads for a
    // day. A failed write is ignored.
    runCatching { writeText(file, JSONObject().put("v", 2).put("at", now)
        .put("lists", JSONArray(cools.map { JSONObject().put("url", it.list.url).put("title", it.list.title)
            .put("why", it.list.artist).put("art", it.list.art ?: "").put("score", it.score) })).toString()) }
}

/** An artist's name as the lists are compared by: folded, without "the ", letters and digits only. */
internal fun norm(a: String) = Curation.folded(a).removePrefix("the ").filter { it.isLetterOrDigit() }
