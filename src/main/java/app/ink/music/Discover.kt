/*
 * Builds the discover mixes and the two side picks, publishes them through three state flows, and
 * keeps them in a JSON cache. start reads the cache and shows it at once, then make rebuilds on
 * top of it from listening history, the library, brought-in services and song or artist radios.
 * Weekly mixes are reused while the cached week matches the current Monday, and daily picks while
 * the cached day matches and the pick is not empty. Shuffles are seeded from the week, the day or
 * the epoch day, so a rebuild within the same period gives the same order. All work runs on one IO
 * scope whose SupervisorJob keeps one failed launch from cancelling the others.
 */
package app.ink.music

import java.io.File
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Random
import kotlin.math.min
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.flow.firstOrNull
import javax.swing.SwingUtilities
import androidx.compose.foundation.layout.aspectRatio
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONArray
import org.json.JSONObject
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** the discover mixes, weekly and daily, and the picks shown beside them */
object Discover {
  /**
   * key names the builder ("fresh", "deep", "each" and so on), and make matches on it to carry the
   * weekly mixes over; said is the longer description and fresh the short count line, such as "12
   * songs, new every monday".
   */
  data class Mix(val key: String, val title: String, val said: String, val songs: List<Song>, val fresh: String)
  // an artist new to you, and the name whose similar list it came from
  data class New(val artist: TubeArtist, val via: String)

  /**
   * weekly mixes come first, then daily; make reads this value to reuse the weekly ones, so show
   * must fill it before make runs.
   */
  val mixes = MutableStateFlow<List<Mix>>(emptyList())
  // a song you loved, and the songs its radio came up with
  val because = MutableStateFlow<Pair<Song, List<Song>>?>(null)
  /**
   * interleaved by root artist and capped at 14, with names unique without regard to case.
   */
  val newToYou = MutableStateFlow<List<New>>(emptyList())
  /**
   * a child that throws does not cancel the scope, so start, addFavorites and station stay
   * independent.
   */
  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
  // Monday of the current week: the mixes do not move again until next week
  private fun week(): String = java.time.LocalDate.now()
    .with(java.time.temporal.TemporalAdjusters.previousOrSame(java.time.DayOfWeek.MONDAY)).toString()
  // the today mixes turn with the day
  private fun day(): String = java.time.LocalDate.now().toString()
  /**
   * holds week, day, mixes, because and new, all written by make and read back by show.
   */
  internal val file = File(Home.cache, "discover.json")

  /**
   * only set once work is launched, so a call with an empty library or in local mode leaves a
   * later call free to start.
   */
  private var started = false

  fun start(library: List<Song>) {
    // in local mode nothing is built or shown, and started stays false.
    if (Local.on) return
    if (started || library.isEmpty()) return
    started = true
    scope.launch {
      // show what was kept, then build again on top of it
      val kept = runCatching { JSONObject(file.readText()) }.getOrNull()
      // shown before make so the reuse checks in make see the cached mixes and picks.
      kept?.let(::show)
      make(library, kept)
    }
  }

  // lay out the kept picks from their JSON
  internal fun show(root: JSONObject) {
    // a mix whose song list is missing or empty is dropped, so an empty cached mix is never shown.
    mixes.value = root.optJSONArray("mixes")?.let { a -> (0 until a.length()).map { a.getJSONObject(it) }.map { j ->
      Mix(j.getString("key"), j.getString("title"), j.getString("said"), showSongs(j.optJSONArray("songs")), j.optString("fresh"))
    } }.orEmpty().filter { it.songs.isNotEmpty() }
    // a cached pick with no songs becomes null, which makes make build it again the same day.
    because.value = root.optJSONObject("because")?.let { j ->
      songOf(j.getJSONObject("seed")) to showSongs(j.optJSONArray("songs"))
    }?.takeIf { it.second.isNotEmpty() }
    // an empty face string becomes null, the reverse of the orEmpty used when writing.
    newToYou.value = root.optJSONArray("new")?.let { a -> (0 until a.length()).map { a.getJSONObject(it) }.map { j ->
      New(TubeArtist(j.getString("name"), j.optString("face").takeIf(String::isNotEmpty), j.optString("id")), j.optString("via"))
    } }.orEmpty()
  }

  // build every mix and pick again, and keep them in the cache file
  internal suspend fun make(library: List<Song>, kept: JSONObject?) {
    val played = History.read()
    val now = System.currentTimeMillis()
    // holds both ids and title/artist keys, so a song counts as heard if either its id or its key
    // matches.
    val heard = played.flatMap { listOf(it.id, Radio.key(it.title, it.artist)) }.toHashSet()
    val mine = library.flatMap { listOf(it.id, Radio.key(it.title, it.artist)) }.toHashSet()
    // sixty days in milliseconds is 5,184,000,000, above the Int range, hence the Long literal.
    val recent = played.filter { it.at >= now - 60L * 24 * 60 * 60 * 1000 }
    // the ten most played ids of the last sixty days, each seeded from its latest listen; with no
    // recent plays, eight non-station library songs, shuffled by the week's hash so the week keeps
    // the same eight.
    val topSongs = recent.groupBy { it.id }.entries.sortedByDescending { it.value.size }.take(10)
      .map { it.value.last() }.map { Radio.Seed(it.id, it.title, it.artist) }.ifEmpty {
        library.filter { !it.station }.shuffled(Random(week().hashCode().toLong())).take(8).map { Radio.Seed(it.id, it.title, it.artist) }
      }
    // with little recent history, fall back to the brought-in artists, then the library's
    val topArtists = recent.groupBy { makeWho(it.artist).lowercase() }.entries
      .sortedByDescending { it.value.size }.map { makeWho(it.value.last().artist) }
      .filter { it.isNotBlank() && it != "unknown" }.ifEmpty {
        // brought-in artists ranked by their stored counts, with repeats across services removed.
        Fresh.brought.value.flatMap { it.artists.entries }.sortedByDescending { it.value }
          .map { it.key }.distinct()
      }.ifEmpty {
        // last resort: album artists ranked by how many library songs they have.
        library.groupBy { it.albumArtist }.entries.sortedByDescending { it.value.size }
          .map { it.key }.filter { it.isNotBlank() && it != "unknown" }
      }.take(8)
    // false when there is no cache, since a null never equals the week string.
    val thisWeek = kept?.optString("week") == week()
    val thisDay = kept?.optString("day") == day()
    // always stamped with the current week and day, so the next run reuses what is built now.
    val out = JSONObject().put("week", week()).put("day", day())
    val weekly = buildList {
      // weekly mixes turn with the week: on a new week build fresh ones, on the same week keep
      if (thisWeek) addAll(mixes.value.filter { it.key == "fresh" || it.key == "deep" })
      else {
        freshFinds(topSongs, heard, mine)?.let(::add)
        deepCuts(topArtists, library, heard, mine)?.let(::add)
      }
    }
    // the mixes that turn with the day; the ones that reach out are allowed to fail
    val daily = buildList {
      // only the three that reach out to services are wrapped, so a failure in any of them drops
      // just that mix.
      runCatching { onThisDay() }.getOrNull()?.let(::add)
      runCatching { favorites() }.getOrNull()?.let(::add)
      runCatching { usedToLove(played) }.getOrNull()?.let(::add)
      // the local builders are not wrapped.
      restOfTheRecord(played, library, heard)?.let(::add)
      lovedLongAgo(played, library)?.let(::add)
      aYearAgo(played, library)?.let(::add)
      oneOfEach(library)?.let(::add)
    }
    // replaces whatever show had published, weekly first.
    mixes.value = weekly + daily
    // each mix is written with its songs in full, in the same fields show reads back.
    out.put("mixes", JSONArray(mixes.value.map { JSONObject().put("key", it.key).put("title", it.title)
      .put("said", it.said).put("fresh", it.fresh).put("songs", JSONArray(it.songs.map(::json))) }))
    // the picks below turn over once a day; an empty one is made again
    if (!(thisDay && because.value != null)) because.value = becauseYouLoved(library, heard, mine)
    because.value?.let { (seed, songs) ->
      out.put("because", JSONObject().put("seed", json(seed)).put("songs", JSONArray(songs.map(::json))))
    }
    // the same rule as the pick above: reuse only on the same day and only when the list is
    // non-empty.
    if (!(thisDay && newToYou.value.isNotEmpty())) newToYou.value = newArtists(topArtists, library, played)
    out.put("new", JSONArray(newToYou.value.map { JSONObject().put("name", it.artist.name)
      .put("face", it.artist.face.orEmpty()).put("id", it.artist.id).put("via", it.via) }))
    // warm the pages of the first few names
    newToYou.value.take(8).forEach { Artists.warm(it.artist.name, it.artist.id) }
    // a failed write is ignored; the flows already hold the new values.
    runCatching { Home.write(file, out.toString()) }
  }

  // the mixes from the brought-in services, made again now (addFavorites.kt)
  fun addFavorites() { scope.launch { app.ink.music.addFavorites() } }

  // your most played songs from the brought-in services, a new few each day
  internal suspend fun favorites(): Mix? {
    if (Local.on) return null
    val sources = broughtIn()
    if (sources.isEmpty()) return null
    // each source cut to the top of its own ranking, rather than concatenated, so one with a
    // longer list cannot fill the mix and crowd the others out of it
    val deep = sources.maxOf { it.songs.size }
    val combined = (0 until deep)
      .flatMap { i -> sources.mapNotNull { it.songs.getOrNull(i) } }
      .distinctBy { Radio.key(it.second, it.first) }
    // at least six candidates are needed before searching, and six found songs after it.
    if (combined.size < 6) return null
    // a different slice each day
    val picks = combined.shuffled(Random(LocalDate.now().toEpochDay())).take(25)
    val packs = coroutineScope { FavoritesFound(picks)(this) }
    // slots that could not be found come back null and are dropped, along with any repeats of an
    // id.
    val songs = packs.filterNotNull().distinctBy { it.id }
    if (songs.size < 6) return null
    // the card names every service the list came from
    val via = sources.joinToString(" and ") { it.from }
    return Mix("favorites", "your all-time favorites", "your most played on $via", Radio.apart(songs, ""), "${songs.size} songs, a new few each day")
  }

  /**
   * when nothing is in memory, each service's stored brought-in data is read, and absent ones are
   * skipped.
   */
  private fun broughtIn() = Fresh.brought.value.ifEmpty { listOfNotNull(LastFm.brought(Home.dir), ListenBrainz.brought(Home.dir)) }

  // artists your brought-in history remembers that you haven't played in three months,
  // a new handful each day
  internal suspend fun usedToLove(played: List<History.Heard>): Mix? {
    if (Local.on) return null
    // ninety days back; artists are compared by the bare form of their lead name, so spelling
    // variants match.
    val recent = played.filter { it.at > System.currentTimeMillis() - 90L * 24 * 60 * 60 * 1000 }
      .map { Taste.bare(it.artist.substringBefore(", ")) }.toHashSet()
    val past = broughtIn().flatMap { it.past }.distinctBy { Taste.bare(it) }
      .filter { Taste.bare(it) !in recent }
    // fewer than three lapsed artists give no mix.
    if (past.size < 3) return null
    // a different handful of the backlog each day, so the mix turns over rather than sitting
    val today = past.shuffled(Random(LocalDate.now().toEpochDay())).take(8)
    val songs = coroutineScope { findUsedSongs(today) }.flatten().distinctBy { it.id }
    if (songs.size < 6) return null
    // the short line names the first three of today's eight, lowercased.
    return Mix("used", "you used to love", "who you played most once, and haven't in a year",
      Radio.apart(songs, ""), "${today.take(3).joinToString(", ") { it.lowercase() }} and more")
  }

  // what you played on this date in past years, from the first brought-in service
  internal suspend fun onThisDay(): Mix? {
    if (Local.on) return null
    // only the first source is read, even when several are brought in.
    val via = broughtIn().firstOrNull() ?: return null
    val years = OnThisDay.read(via, LastFm.key)
    if (years.isEmpty()) return null
    // a few from each year so the list leans on no single one
    val songs = (0 until years.maxOf { it.songs.size })
      .flatMap { i -> years.mapNotNull { it.songs.getOrNull(i) } }
      .distinctBy { Radio.key(it.second, it.first) }.take(25)
    val found = coroutineScope { onThisDayFound(songs) }.filterNotNull().distinctBy { it.id }
    // needs four found songs, a lower bar than the other service mixes.
    if (found.size < 4) return null
    // four or more years show the first three and then "and before".
    val ys = years.map { it.year }
    return Mix("thisday", "on this day",
      "what you played on this date in ${ys.take(3).joinToString(", ")}${if (ys.size > 3) " and before" else ""}",
      found, "${found.size} songs from ${ys.size} ${if (ys.size == 1) "year" else "years"}")
  }

  // pull the suggestion lists from a few nearby songs into one list the device can play
  private suspend fun fromRadios(seeds: List<Radio.Seed>, heard: Set<String>, mine: Set<String>, n: Int): List<Song> =
    app.ink.music.fromRadios(seeds, n, heard, mine)

  // songs from the radios of your most played that you've never played and don't own
  private suspend fun freshFinds(seeds: List<Radio.Seed>, heard: Set<String>, mine: Set<String>): Mix? {
    // up to thirty songs; no songs means no mix.
    val songs = fromRadios(seeds, heard, mine, 30)
    if (songs.isEmpty()) return null
    return Mix("fresh", "fresh finds", "songs you've never played and don't have, from the radios of the songs you play most",
      songs, "${songs.size} songs, new every monday")
  }

  // your own songs by the artists you play most that you have never touched, plus a few from
  // each artist's most popular cuts
  private suspend fun deepCuts(artists: List<String>, library: List<Song>, heard: Set<String>, mine: Set<String>): Mix? {
    // for each artist, up to three unheard library songs credited to them as album artist or as
    // any listed artist (case ignored), shuffled by the week seed, then up to three of their top
    // songs that are neither heard nor owned.
    val each = artists.map { name ->
      val yours = library.filter {
        (it.albumArtist.equals(name, true) || it.artist.split(", ").any { a -> a.equals(name, true) }) &&
          it.id !in heard && Radio.key(it.title, it.artist) !in heard
      }.shuffled(Random(week().hashCode().toLong())).take(3)
      // an artist lookup over eight seconds contributes none of their top songs rather than
      // stalling the mix.
      val theirs = withTimeoutOrNull(8_000) { artistInfo(name) }?.top.orEmpty()
        .filter { Radio.key(it.title, it.artist) !in heard && Radio.key(it.title, it.artist) !in mine && it.id !in heard }
        .take(3)
      yours + theirs
    }
    // interleaved so no one artist fills the mix
    val songs = (0 until (each.maxOfOrNull { it.size } ?: 0))
      .flatMap { i -> each.mapNotNull { it.getOrNull(i) } }
      .distinctBy { it.id }.take(30)
    if (songs.isEmpty()) return null
    // a blank album artist falls back to the lead credited artist.
    val names = songs.map { it.albumArtist.ifBlank { it.artist.substringBefore(", ") } }.distinct()
    return Mix("deep", "deep cuts", "songs by your most played artists that you've never played",
      songs, "${songs.size} songs by ${names.take(3).joinToString(", ").lowercase()}${if (names.size > 3) " and more" else ""}")
  }

  // a song you loved and the radio around it
  private suspend fun becauseYouLoved(library: List<Song>, heard: Set<String>, mine: Set<String>): Pair<Song, List<Song>>? {
    val ids = Loved.ids.value
    // loved library songs plus loved tube songs, sorted by id so the daily index lands on a stable
    // order; no loves returns from the function.
    val seed = (library.filter { it.id in ids } + Loved.tubeSongs()).distinctBy { it.id }
      .sortedBy { it.id }
      .ifEmpty { return null }
    // a different one each day so the card turns over without jumping around within it
    val start = (LocalDate.now().toEpochDay() % seed.size).toInt()
    // if the first love's station runs dry, try the next one along before going quiet
    for (step in 0 until min(4, seed.size)) {
      val one = seed[(start + step) % seed.size]
      val songs = fromRadios(listOf(Radio.Seed(one.id, one.title, one.artist)), heard, mine, 20)
      if (songs.isNotEmpty()) return one to songs
    }
    return null
  }

  // names from the similar-artist lists of your most played that you've never played and
  // don't own
  private suspend fun newArtists(artists: List<String>, library: List<Song>, played: List<History.Heard>): List<New> {
    // every name already in the library or history, lowercased, covering album artists and each
    // credited artist.
    val known = (library.flatMap { listOf(it.albumArtist) + it.artist.split(", ") } +
      played.flatMap { it.artist.split(", ") }).map { it.trim().lowercase() }.toHashSet()
    // only the top six artists are looked up, one eight-second lookup each.
    val roots = artists.take(6)
    // each root keeps the name it came from, then the finds interleave so one chatty artist
    // cannot fill the list ahead of the rest
    val each = roots.map { root ->
      val info = withTimeoutOrNull(8_000) { artistInfo(root) }
      info?.like.orEmpty().filter { a ->
        val n = a.name.lowercase()
        // a name that contains any top artist's name is also skipped, which drops credits that
        // merely include them.
        n !in known && artists.none { n.contains(it.lowercase()) }
      }.map { New(it, info?.name ?: root) }
    }
    // interleaved by position across roots, repeats ignored without regard to case, capped at
    // fourteen.
    return (0 until (each.maxOfOrNull { it.size } ?: 0))
      .flatMap { i -> each.mapNotNull { it.getOrNull(i) } }
      .distinctBy { it.artist.name.lowercase() }.take(14)
  }

  // never-heard songs off records you've played a song or two of, the most recently played first
  private fun restOfTheRecord(played: List<History.Heard>, library: List<Song>, heard: Set<String>): Mix? {
    data class Plausible(val last: Long, val songs: List<Song>)
    // history is grouped by record and looked up as a library albumId; listens with no record are
    // left out.
    val known = played.groupBy { it.record }.filterKeys { it.isNotEmpty() }
    // only owned songs, no stations or tube songs.
    val records = library.filter { !it.station && !it.tube }.groupBy { it.albumId }
    fun plausible(rec: String, listens: List<History.Heard>): Plausible? {
      val songs = records[rec] ?: return null
      val unheard = songs.filter { it.id !in heard }
      // only records of four or more songs, at most two of them played, three or more never heard
      if (songs.size < 4 || listens.map { it.id }.distinct().size > 2 || unheard.size < 3) return null
      // the record's latest listen ranks it; the unheard songs keep disc and track order.
      return Plausible(listens.maxOf { it.at }, unheard.sortedWith(compareBy({ it.disc }, { it.track })))
    }
    // the five most recently played records give up to six songs each, thirty at most.
    val picks = known.mapNotNull { (rec, listens) -> plausible(rec, listens) }
      .sortedByDescending { it.last }.take(5).map { it.songs }
    val songs = picks.flatMap { it.take(6) }
    if (songs.isEmpty()) return null
    return Mix("rest", "the rest of the record", "records you know a song or two of, the songs on them you've never played",
      songs, "${picks.size} ${if (picks.size == 1) "record" else "records"}, ${songs.size} songs")
  }

  // loved songs not played in two months, a new handful each day
  private fun lovedLongAgo(played: List<History.Heard>, library: List<Song>): Mix? {
    val ids = Loved.ids.value
    // any play in the last sixty days, matched by id, keeps a loved song out.
    val recent = played.filter { it.at >= System.currentTimeMillis() - 60L * 24 * 60 * 60 * 1000 }.map { it.id }.toHashSet()
    // the day's hash seeds the shuffle, so the same 25 show all day.
    val songs = (library.filter { it.id in ids } + Loved.tubeSongs()).distinctBy { it.id }.filter { it.id !in recent }.shuffled(Random(day().hashCode().toLong())).take(25)
    if (songs.size < 4) return null
    return Mix("loved", "loved, long ago", "songs you love that you haven't played in two months", songs, "${songs.size} songs, new each day")
  }

  // what you had on repeat a year ago, give or take the week: the listens on these dates a year back, ranked back to you
  private fun aYearAgo(played: List<History.Heard>, library: List<Song>): Mix? {
    val then = LocalDate.now().minusYears(1)
    // the window runs from local midnight three days before that date up to, but not including,
    // midnight four days after it, seven days in all.
    val after = then.minusDays(3).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()
    val before = then.plusDays(4).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()
    val songs = played.filter { it.at in after..<before }.groupBy { it.id }.entries
      .sortedByDescending { it.value.size }
      .mapNotNull { (id, heard) -> Library.song(id) ?: library.firstOrNull { Radio.key(it.title, it.artist) == Radio.key(heard[0].title, heard[0].artist) } }
      .take(25)
    if (songs.size < 4) return null
    // the full month name and year of that date, lowercased.
    val month = DateTimeFormatter.ofPattern("MMMM yyyy").format(then).lowercase()
    return Mix("year", "a year ago", "what you played most this week last year", songs, "${songs.size} songs from $month")
  }

  // one song per artist across everything you own, re-shuffled each day: the whole library in a day's worth of songs
  private fun oneOfEach(library: List<Song>): Mix? {
    // one generator feeds both the pick inside each artist and the final shuffle, so the call
    // order is part of what makes a day repeatable.
    val r = Random(day().hashCode().toLong())
    val songs = library.filter { !it.station && !it.tube }
      .groupBy { it.albumArtist.ifBlank { it.artist.substringBefore(", ") }.lowercase() }
      .map { (_, grp) -> grp[r.nextInt(grp.size)] }
      .shuffled(r)
      .take(40)
    // fewer than eight artists give no mix.
    if (songs.size < 8) return null
    return Mix("each", "one of each", "a song from every artist you have", songs, "${songs.size} artists, new each day")
  }

  /** plays a radio of what follows [seeds], switching radio on */
  fun radio(seeds: List<Radio.Seed>): Job = scope.launch {
    val songs = Radio.after(seeds, emptySet())
    if (songs.isNotEmpty()) SwingUtilities.invokeLater {
      if (!Player.radio.value) Player.radio(true)
      Player.play(songs)
    }
  }

  /** starts a fresh station in the background */
  fun station(): Job = scope.launch { this.station() }  // the builder in DiscoverStation.kt

  /**
   * tube songs are handed to YouTube.remember as they are loaded, before any of them is shown.
   */
  private fun showSongs(a: JSONArray?) = a?.let {
    (0 until it.length()).map { i -> songOf(it.getJSONObject(i)).also { s -> if (s.tube) YouTube.remember(s) } }
  }.orEmpty()
  // the lead artist of a credit
  private fun makeWho(a: String) = a.substringBefore(", ").trim()
}

/*
 * Builds the discovery sections of the music screen: a grid of personal mixes, a shelf of songs
 * tied to one loved seed song, and a shelf of radio squares for releases. Each section collects
 * its data from Discover state, so it recomposes when that state changes. When there is nothing to
 * show, a section returns early and draws nothing. MadeForYou removes blocked songs before layout
 * and passes each remaining mix to MixRow, which draws a cover collage, text lines and play
 * controls. Every tap and menu entry ends in Player.play or HereLists.make.
 */
@Composable
fun MadeForYou() {
    // Collected as state so a new set of mixes redraws the grid.
    val made by Discover.mixes.collectAsState()
    val kept by Blocked.kept.collectAsState()
    // recomputed whenever the mixes or the blocked set change
    val mixes = remember(made, kept) {
        made
            .map { it.copy(songs = it.songs.filterNot(Blocked::hides)) }
            .filter { it.songs.isNotEmpty() }
    }
    if (mixes.isEmpty()) return
    Column {
        Section("MADE FOR YOU", "from what you play, new each day or each monday")
        BoxWithConstraints(Modifier.fillMaxWidth()) {
            // The grid has two columns only when the width is over 1000 dp. Otherwise there is one
            // column.
            val across = if (maxWidth > 1000.dp) 2 else 1
            Column(verticalArrangement = Arrangement.spacedBy(22.dp)) {
                // Example with three mixes and two columns: the chunks are [m1, m2] and [m3].
                mixes.chunked(across).forEach { line ->
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(28.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        line.forEach { mix ->
                            MixRow(mix, Modifier.weight(1f))
                        }
                        // Each missing cell is filled with a weighted spacer. In the example, m3
                        // keeps half the width instead of stretching across the whole row.
                        repeat(across - line.size) { Spacer(Modifier.weight(1f)) }
                    }
                }
            }
        }
    }
}

@Composable
private fun MixRow(mix: Discover.Mix, modifier: Modifier) {
    Box(modifier) {
        // The menu has two groups of actions. The saved list takes the mix title in lowercase.
        WithMenu({ listOf(
            listOf(
                "play" to { Player.play(mix.songs) },
                "shuffle" to { Player.play(mix.songs.shuffled()) },
            ),
            listOf("keep as a list" to { HereLists.make(mix.title.lowercase(), mix.songs) }),
        ) }) {
            Row(
                Modifier
                    .fillMaxWidth()
                    .clickable(
                        interactionSource = remember { MutableInteractionSource() },
                        indication = null,
                        onClick = felt { Player.play(mix.songs) },
                    ),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Takes at most four songs with different albumId values, which fill a 2 by 2
                // collage of 56 dp tiles in the 112 dp box. With three albums, the second row
                // holds a single tile.
                val faces = remember(mix) { mix.songs.distinctBy { it.albumId }.take(4) }
                Column(Modifier.size(112.dp)) {
                    faces.chunked(2).forEach { line ->
                        Row(verticalAlignment = Alignment.Top) {
                            line.forEach { song ->
                                CoverOf(song, song.album.ifEmpty { song.title }, Modifier.size(56.dp), 160)
                            }
                        }
                    }
                }
                Spacer(Modifier.width(18.dp))
                Column(Modifier.weight(1f)) {
                    BasicText(
                        mix.title.uppercase(),
                        style = headline(24.sp),
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    Spacer(Modifier.height(4.dp))
                    BasicText(
                        mix.said,
                        style = pixel(12.sp, Ink.mid),
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                    Spacer(Modifier.height(4.dp))
                    BasicText(
                        mix.fresh,
                        style = pixel(12.sp, Ink.dim),
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    MixProgress(mix.title)
                }
                MixWord(mix.title, mix.songs, Modifier.padding(start = 12.dp))
                Word(
                    "play",
                    pixel(14.sp),
                    Modifier.padding(start = 12.dp),
                    touch = 8.dp,
                ) { Player.play(mix.songs) }
            }
        }
    }
}

@Composable
fun BecauseYouLoved(open: (Page) -> Unit) {
    val b by Discover.because.collectAsState()
    // If nothing has been loved yet, the value is null and the whole section is skipped.
    val (seed, songs) = b ?: return
    val shown = shownSongs(songs)
    Column {
        Section(
            "BECAUSE YOU LOVED ${seed.title.uppercase()}",
            "${seed.artist.lowercase()} · songs from its radio you've never played",
        ) {
            // Plays the filtered list, not the raw one, so it matches the covers on screen.
            Word("play all", pixel(14.sp), touch = 8.dp) { Player.play(shown) }
        }
        Shelf {
            // The keys are song ids, so the ids in the shown list must be unique for the lazy row.
            // Tapping the cover at an index starts playback of the shown list at that song.
            itemsIndexed(shown, key = { _, s -> s.id }) { index, song ->
                CoverOf(song, song.title, Modifier.size(160.dp).clickable { Player.play(shown, index) }, 160)
            }
        }
    }
}

@Composable
fun NewToYou(open: (Page) -> Unit) {
    val releases = Discover.newToYou.shown { "" to it.artist.name }
    // An empty result hides the section, header included.
    if (releases.isEmpty()) return
    Column {
        Section(
            "NEW TO YOU",
            "close to what you play, and you haven't played them yet",
            action = discoveryStationWord,
        )
        Shelf {
            // Keyed by artist name, so each artist may appear only once among the releases. Each
            // square is built from that release's single seed.
            itemsIndexed(releases, key = { _, n -> n.artist.name }) { _, release ->
                RadioSquare(
                    "MORE LIKE ${release.artist.name.uppercase()}",
                    listOf(Radio.Seed("", "", release.artist.name)),
                    open,
                    art = true,
                )
            }
        }
    }
}

// Each artist's top songs on youtube music, asked all at once; an artist not found in ten seconds
// gives none.
private suspend fun CoroutineScope.findUsedSongs(artists: List<String>): List<List<Song>> =
  artists.map { a -> async(Dispatchers.IO) {
    withTimeoutOrNull(10_000) { Artists.of(a, "").firstOrNull(usedToLoveSongsPredicate) }
      ?.top?.filter { it.tube }?.take(3).orEmpty()
  } }.awaitAll()

/** A square that starts a radio from [seeds]: the first seed's artist, their face when [art],
 *  with [title] under it; its menu also opens the artist. */
@Composable
private fun RadioSquare(title: String, seeds: List<Radio.Seed>, open: (Page) -> Unit, art: Boolean) {
  val who = seeds.firstOrNull()?.artist.orEmpty()
  val face = if (art) rememberFace(who, null) else null
  val play = remember(seeds) { { Discover.radio(seeds); Unit } }
  WithMenu(remember(play, who) { { listOf(listOf("play" to play, "open" to { open(Page.Artist(who)) })) } }) {
    Column(Modifier.width(176.dp).clickable(remember { MutableInteractionSource() }, null, onClick = felt(onClick = play))) {
      CoverOf(face, who, Modifier.fillMaxWidth().aspectRatio(1f), 300)
      Spacer(Modifier.height(8.dp))
      UnderCover(title, "a radio of them and more like them")
    }
  }
}
