/*
 * Gathers picks from a curated list and three other sources, ranks them by vote count and builds
 * the record list, the song list and a record of the day. Duplicates are collapsed by Curation.key
 * into one entry per key, which records every distinct source that named it. The results are
 * published to the Picks state holders and then written as JSON through Home.write.
 */
package app.ink.music

import app.ink.music.Curation.Pick
import app.ink.music.Picks.Shown
import java.time.LocalDate
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import org.json.JSONArray
import org.json.JSONObject

// gathers picks from every source, fills in missing covers, chooses the record of the day and saves the result
internal suspend fun readPicks(): Unit = coroutineScope {
    val picks  = Curation.picks()
    // Each source sits in runCatching, so a failing source gives an empty list instead of
    // cancelling the whole read.
    val birp   = runCatching { val d = LocalDate.now(); Birp.picks(System.currentTimeMillis(), d.monthValue, d.year).also { Log.d("picks: birp! ${it.size} songs") } }.getOrNull() ?: emptyList()
    val tube   = runCatching { TubeCurators.picks(System.currentTimeMillis(), LocalDate.now().year) }.getOrNull() ?: emptyList()
    val spotify= runCatching { SpotifyLists.picks(System.currentTimeMillis()) { Log.d("picks: $it") } }.getOrNull() ?: emptyList()
    val all = picks + birp + tube + spotify
    // When nothing is gathered, the earlier lists, quotes and file stay untouched.
    if (all.isEmpty()) return@coroutineScope
    // quotes on records are merged with the ones kept from earlier reads
    Picks.said.value = (all.filter { it.record && it.said.isNotBlank() } + Picks.said.value).distinctBy { "${it.from.lowercase()}|${Curation.key(it)}" }.sortedByDescending { it.at }.take(5000)
    runCatching { Picks.keepSaid() }
    // group.first() is the first source's pick for its key; picks from A, A and B give that pick
    // with sources [A, B].
    val firsts = all.groupBy(Curation::key).values.map { group -> group.first() to group.map(Pick::from).distinct() }
    // covers already known from the last read are reused instead of fetched again
    val had = (Picks.records.value + Picks.songs.value).associate { Curation.key(it.pick) to it.art }
    // At most 40 lookups run per read, and covers beyond them stay null until a later read.
    val asks = firsts.filter { it.first.art == null && had[Curation.key(it.first)] == null }.take(40)
    val found = HashMap<String, String?>()
    // look up missing covers four at a time, pausing between batches
    asks.chunked(4).forEach { group ->
        group.map { (p, _) -> async { pickKeyCover(p) } }.awaitAll().forEach { (k, v) -> found[k] = v }
        delay(800)
    }
    val shown = firsts.map { (m, from) -> Shown(m, m.art ?: had[Curation.key(m)] ?: found[Curation.key(m)], from) }
    // the first of the day's candidates that can be recorded becomes today's pick
    val today = Curation.recordsOfTheDay(all)
        .take(8)
        .firstOrNull { Picks.record(it) != null }
        ?.let { pick ->
            val sub = shown.firstOrNull { Curation.key(it.pick) == Curation.key(pick) }?.copy(pick = pick)
            // With no cover anywhere, Curation.cover is asked; today stays null if the candidate
            // has no shown entry.
            sub?.let { it.copy(art = it.art ?: Curation.cover(pick.title, pick.artist, pick.record)) }
        }
    // entries sharing today's key and lacking a cover borrow today's cover
    val sharedToday = today?.art?.let { art ->
        val pick = today.pick
        val key = Curation.key(pick)
        shown.map { if (it.art == null && Curation.key(it.pick) == key) it.copy(art = art) else it }
    } ?: shown
    // records named by two or more sources come first, the rest are spread fairly by source
    val records = sharedToday
        .filter { it.pick.record }
        .sortedByDescending { it.by.size }
        .let { ranked -> ranked.filter { it.by.size >= 2 }.sortedByDescending { it.by.size } + Curation.fair(ranked.filter { it.by.size < 2 }) { it.pick.from } }
    Picks.records.value = records
    // Songs get no separate multi-source tier, unlike records.
    Picks.songs.value = Curation.fair(sharedToday.filter { !it.pick.record }.sortedByDescending { it.by.size }) { it.pick.from }
    Picks.today.value = today
    // readAt is set only after all three values are published.
    Picks.readAt = System.currentTimeMillis()
    runCatching {
        val o = JSONObject().put("at", Picks.readAt).put("v", 9).put("checked", true)
        o.put("today", today?.let(Picks::json))
        o.put("records", JSONArray(Picks.records.value.map(Picks::json)))
        o.put("songs", JSONArray(Picks.songs.value.map(Picks::json)))
        val file = Picks.file
        Home.write(file, o.toString())
    }
}
