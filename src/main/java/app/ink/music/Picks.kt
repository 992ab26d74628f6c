/*
 * Holds curated picks, the week's releases, fresh, electronic and genre lists, and on-air stations
 * as state flows, filled from cached JSON files and from background fetches on an IO scope.
 * start() reads the cached index and critics' quotes once, then launches a refresh whenever
 * Curation.stale judges the read time old. The friday, fresh and electronic starters each allow at
 * most one fetch every twelve hours. Art lookups share one cache and a three-permit semaphore.
 * Genre lists live in memory and in per-genre cache files, with one fetch per genre at a time.
 */
package app.ink.music

import app.ink.music.Curation.Pick
import java.io.File
import java.util.Collections
import java.util.HashMap
import java.util.HashSet
import java.util.LinkedHashMap
import java.util.Optional
import java.util.concurrent.Callable
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Semaphore
import org.json.JSONArray
import org.json.JSONObject

// Curated picks, the week's releases, genre lists and what's on air, held as state for the pages.
object Picks {
  data class Shown(val pick: Pick, val art: String?, val by: List<String>) {
    /**
     * Builds a Song from the pick; its second key appends the art string, so the same pick with
     * different art gives a different key.
     */
    val face get() = Song(
      "ypick:${Curation.key(pick)}", "", pick.title, pick.artist, pick.title,
      "pick:${Curation.key(pick)}${art ?: ""}", pick.artist, 0L, 1, 0, 0,
      art = art)
  }

  val records = MutableStateFlow<List<Shown>>(emptyList())
  val songs = MutableStateFlow<List<Shown>>(emptyList())
  val today = MutableStateFlow<Shown?>(null)
  val said = MutableStateFlow<List<Pick>>(emptyList())   // what the critics said
  val onAir = MutableStateFlow<List<Curation.Aired>>(emptyList())

  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
  internal val file = File(Home.cache, "picks.json")
  private val saidFile by lazy { File(Home.dir, "critics.json") }
  private var reading: Job? = null
  /**
   * 0 means the cache file has not been read yet; start() then sets it to the file's saved time,
   * or to 1 so that a refresh follows.
   */
  internal var readAt = 0L

  fun start() {
    if (Local.on) return                                 // local mode fetches nothing
    if (readAt == 0L) {
      val idx = runCatching { JSONObject(file.readText()) }.getOrNull()
      idx?.let(::show)
      // A file with checked true, v 9 and at T gives readAt T; with v 8 or checked false it gives
      // 1.
      readAt = if (idx?.optBoolean("checked") == true && idx.optInt("v") >= 9)
        idx.optLong("at") else 1L                        // unchecked or older file: stale, so it is read again
      if (!loadSaid()) readAt = 1L
      // When the cached today pick has no art, cover starts for it at once rather than after the
      // refresh.
      today.value?.let { if (it.art == null) scope.launch { cover(it) } }
    }
    // Returns while the read is still fresh or a refresh is already running.
    if (!Curation.stale(readAt) || reading?.isActive == true) return
    reading = scope.launch { read() }
  }

  /**
   * coroutineScope makes read() return only after every child launched by readPicks has finished.
   */
  internal suspend fun read() = coroutineScope { readPicks() }

  // False when the file can't be read or a saved quote was cut short, so the picks are read again.
  private fun loadSaid(): Boolean = runCatching {
    val arr = JSONArray(saidFile.readText())
    said.value = (0 until arr.length())
      .map { val p = arr.getJSONObject(it)
        Pick(true, p.getString("title"), p.getString("artist"),
          p.getString("from"), p.optString("said"), p.optString("link"), p.optLong("at"), null) }
    // An empty array passes this check, so it counts as a good read.
    said.value.none { Curation.cutShort(it.said) }
  }.getOrDefault(false)

  internal fun keepSaid() = saidFile.writeText(JSONArray(said.value.map { saidJson(it) }).toString())

  private fun saidJson(p: Pick) = JSONObject().put("title", p.title).put("artist", p.artist).put("from", p.from)
    .put("said", p.said).put("link", p.link).put("at", p.at)

  /**
   * Writes the same keys that shown() reads back; a null art is saved as an empty string, which
   * shown() turns back into null.
   */
  internal fun json(s: Shown) = JSONObject()
    .put("record", s.pick.record).put("title", s.pick.title).put("artist", s.pick.artist)
    .put("from", s.pick.from).put("said", s.pick.said).put("link", s.pick.link)
    .put("at", s.pick.at).put("art", s.art ?: "").put("by", JSONArray(s.by))

  private fun shown(o: JSONObject) = Shown(
    Pick(o.getBoolean("record"), o.getString("title"), o.getString("artist"),
      o.getString("from"), o.optString("said"), o.optString("link"), o.optLong("at"), null),
    o.optString("art").ifEmpty { null },
    o.optJSONArray("by")?.let { a -> (0 until a.length()).map { a.getString(it) } } ?: emptyList())

  private fun show(o: JSONObject) {
    // Missing arrays become empty lists and a missing today becomes null, so showing an older file
    // clears those flows.
    fun list(k: String) = o.optJSONArray(k)?.let { a -> (0 until a.length()).map { shown(a.getJSONObject(it)) } } ?: emptyList()
    records.value = list("records"); songs.value = list("songs")
    today.value = o.optJSONObject("today")?.let(::shown)
  }

  // This week's releases, fetched at most every twelve hours together with the fresh ones.
  val friday = MutableStateFlow<Curation.Week?>(null)
  @Volatile private var fridayAt = 0L
  fun startFriday() {
    if (Local.on) return
    // 43200_000 ms is twelve hours; the time is stamped before the fetch, so a failed fetch still
    // waits out the full interval.
    if (System.currentTimeMillis() - fridayAt < 43200_000L) return
    fridayAt = System.currentTimeMillis()
    startFresh()
    scope.launch { app.ink.music.friday() }
  }

  // Fresh releases, fetched at most every twelve hours.
  val fresh = MutableStateFlow<FreshReleases.Fresh?>(null)
  @Volatile private var freshAt = 0L
  private fun startFresh() {
    if (Local.on) return
    if (System.currentTimeMillis() - freshAt < 43200_000L) return
    // Captures the directories at call time, so the launched fetch uses the ones current when it
    // was started.
    val vaultNow = Home.cache; val dNow = Home.dir
    freshAt = System.currentTimeMillis(); scope.launch { app.ink.music.fresh(vaultNow, dNow) }
  }

  // Looked-up art per "artist/title"; an empty Optional is a remembered miss.
  private val arts = ConcurrentHashMap<String, Optional<String>>()
  private val asking = Semaphore(3)

  suspend fun art(r: Curation.Release): String? = art(r.title, r.artist, r.link, record = true)

  // A pick's own art stands when a cover is found for its face; otherwise it is looked up,
  // leaving out a link that is only that art.
  suspend fun artOf(s: Shown, record: Boolean = s.pick.record): String? {
    val kept = s.art
    if (kept != null && Covers.of(s.face) != null) return kept
    // When the link is the kept art itself, an empty link is passed, so the lookup must find art
    // by artist and title.
    val from = if (s.pick.link != kept) s.pick.link else null
    // A found art equal to the kept one, or no art at all, falls back to the kept art, which may
    // still be null.
    return art(s.pick.title, s.pick.artist, from.orEmpty(), record)?.takeIf { it != kept } ?: kept
  }

  // Direct image links are used as they are; other lookups are cached and run at most three at a time.
  suspend fun art(title: String, artist: String, link: String, record: Boolean): String? {
    // Matches links ending in .jpg, .jpeg or .png in any case, such as "a/COVER.JPG"; these are
    // returned without caching.
    if (link.contains(Regex("\\.(jpe?g|png)$", RegexOption.IGNORE_CASE))) return link
    val aKey = "$artist/$title".lowercase()
    arts[aKey]?.let { return it.orElse(null) }
    asking.acquire()
    try {
      arts[aKey]?.let { return it.orElse(null) }        // filled by another caller while this one waited
      // artLookup sets this when no request was actually made, so a null result from it
      // is not remembered.
      val unasked = kotlin.jvm.internal.Ref.BooleanRef()
      val it = withContext(Dispatchers.IO) { artLookup(link, artist, title, record, unasked) }
      if (it != null || !unasked.element) arts[aKey] = Optional.ofNullable(it)   // a miss is kept only when it was asked
      return it
    } finally { asking.release() }
  }

  fun yours(listened: Listening, library: List<Song>, brought: List<Brought> = emptyList()): List<Shown> {
    // Maps lowercased artist to a weight that Curation.yours ranks by; library artists start at 0.
    val taste = HashMap<String, Int>()
    library.forEach { taste.putIfAbsent(it.albumArtist.lowercase(), 0) }
    // Artists of brought collections count from a weight of 0.2, remembering where they came from.
    val from = HashMap<String, String>()
    brought.forEach { b -> b.artists.forEach { (a, w) ->
      if (w >= 0.2) { val k = a.lowercase(); taste[k] = maxOf(taste[k] ?: 0, (w * 10).toInt()); from.putIfAbsent(k, b.from) } } }
    val fresh = Picks.fresh.value
    fresh?.theirs?.forEach { taste.putIfAbsent(it, 1) }
    // Played artists take their play counts and are no longer credited to another collection.
    listened.plays.forEach { (k, n) -> if (k.startsWith("a:")) { taste[k.removePrefix("a:")] = n.toInt(); from.remove(k.removePrefix("a:")) } }
    val friday = (Picks.friday.value?.releases ?: emptyList()).map {
      Pick(true, it.title, it.artist, "out friday", "", it.link, 0L, null) }
    val heard = friday + records.value.map(Shown::pick) + songs.value.map(Shown::pick) + electronic.value +
      (fresh?.picks ?: emptyList())
    // At most 16 picks; a played friday release is labelled "out friday · 12 plays", an unplayed
    // library artist "out friday · yours".
    return Curation.yours(heard, taste).take(16).map {
      Shown(it.pick, it.pick.art, listOf("${it.pick.from} · " +
        (from[it.artist.lowercase()]?.let { w -> "from your $w" }
         ?: if (it.plays > 0) "${it.plays} plays" else "yours"))) }
  }

  // Electronic picks, fetched at most every twelve hours.
  val electronic = MutableStateFlow<List<Curation.Pick>>(emptyList())
  @Volatile private var electronicAt = 0L
  fun startElectronic() {
    if (Local.on) return
    if (System.currentTimeMillis() - electronicAt < 43200_000L) return
    electronicAt = System.currentTimeMillis(); scope.launch { app.ink.music.electronic() }
  }

  /**
   * Genres ["Indie Rock", "Dream Pop", "Shoegaze"] give the label "indie rock, dream pop".
   */
  fun shown(r: Curation.Release, art: String?) =
    Shown(Pick(true, r.title, r.artist, "r/indieheads", "", r.link, 0L, art),
      art, listOf(r.genres.take(2).joinToString(", ").lowercase()))

  // Stations heard in the last six minutes, in the order of the latest fetch, then the previous list.
  private val heardOnAir = LinkedHashMap<String, Pair<Curation.Aired, Long>>()
  suspend fun air() {
    if (Local.on) return
    val fresh = withContext(Dispatchers.IO) { airBlock() }
    val now = System.currentTimeMillis()
    synchronized(heardOnAir) {
      // Every station in the new fetch gets the current time, so only stations missing from recent
      // fetches age out.
      fresh.forEach { heardOnAir[it.station] = it to now }
      // 360_000 ms is six minutes.
      heardOnAir.entries.removeAll { now - it.value.second > 360_000L }
      val order = (fresh.map { it.station } + onAir.value.map { it.station }).distinct()
      // sortedBy is stable, and stations from the latest fetch come before those kept from the
      // previous list.
      val next = heardOnAir.values.map { it.first }.sortedBy { order.indexOf(it.station) }
      if (next.isNotEmpty()) onAir.value = next                  // nothing heard keeps the last list
    }
  }

  suspend fun song(title: String, artist: String): Song? = withContext(Dispatchers.IO) { findSong(title, artist) }

  suspend fun playFrom(list: List<Shown>): Boolean? = coroutineScope { app.ink.music.playFrom(list) }

  // What is kept for a genre, without fetching.
  fun genreNow(g: String): List<Shown> = kept(g.lowercase())?.second ?: emptyList()
  suspend fun genre(g: String): List<Shown> = withContext(Dispatchers.IO) { genreShown(g) }

  // After 25 seconds, refreshes the known genres whose lists are older than GENRE_KEEP,
  // on a low-priority daemon thread.
  fun warmGenres(names: List<String>) {
    if (Local.on) return
    Thread({
      // Sleeps 25 seconds before any work, and only names GenreLists knows are refreshed.
      try { Thread.sleep(25_000); for (s in names.filter(GenreLists::known)) {
        val g = s.lowercase()
        val have = kept(g)
        if (have == null || System.currentTimeMillis() - have.first >= GENRE_KEEP) fetch(g) }
      } catch (e: Throwable) { }
    }, "genres-warm").apply { priority = Thread.MIN_PRIORITY; isDaemon = true }.start()
  }

  /**
   * Lowercased genre to the time of its fetch and its list; every access is guarded by
   * synchronized(genres).
   */
  private val genres = HashMap<String, Pair<Long, List<Shown>>>()
  private const val GENRE_KEEP = 43200_000L

  // Runs a genre's list lookups in parallel; one fetch per genre at a time, others get what is kept.
  private val lists = Executors.newFixedThreadPool(6) { Thread(it, "genre-lists").apply { isDaemon = true } }
  private val fetching: MutableSet<String> = Collections.synchronizedSet(HashSet())
  internal fun fetch(k: String): List<Shown> {
    // add is false while another thread fetches the same genre, so this caller gets the kept list
    // instead of waiting.
    if (!fetching.add(k)) return kept(k)?.second ?: emptyList()
    try {
    val now = System.currentTimeMillis()
    val fresh = GenreLists.songs(k, now, { Log.d("picks: $it") },
      { shelves -> shelves.map { lists.submit(Callable { it() }) }
        .map { runCatching { it.get() }.getOrDefault(emptyList()) } }).map {
      Shown(it, it.art, listOf(it.from)) }
    // An empty result leaves the kept list and its file untouched and returns the kept list.
    if (fresh.isNotEmpty()) {
      synchronized(genres) { genres[k] = now to fresh }
      // A failed write is ignored; the list stays in memory only.
      runCatching { Home.write(genreFile(k).also { it.parentFile.mkdirs() }, JSONObject().put("at", now)
        .put("songs", JSONArray(fresh.map { s -> JSONObject().put("title", s.pick.title).put("artist", s.pick.artist)
          .put("from", s.pick.from).put("art", s.art ?: "") })).toString()) }
      return fresh
    }
    return kept(k)?.second ?: emptyList()
    } finally { fetching.remove(k) }
  }

  /**
   * Runs of characters outside a-z and 0-9 become "-": "hip hop" gives hip-hop.json and "r&b"
   * gives r-b.json.
   */
  private fun genreFile(k: String) = File(File(Home.cache, "genres"), k.replace(Regex("[^a-z0-9]+"), "-") + ".json")

  // Memory first, then the genre's file in the cache.
  internal fun kept(k: String): Pair<Long, List<Shown>>? = synchronized(genres) { genres[k] } ?: runCatching {
    val j = JSONObject(genreFile(k).readText()); val a = j.getJSONArray("songs")
    val hit = j.getLong("at") to (0 until a.length()).map { a.getJSONObject(it) }.map { s ->
      val art = s.optString("art").ifEmpty { null }
      // Picks from the file have record false, no quote or link, and the file's time as their
      // time.
      Shown(Pick(false, s.getString("title"), s.getString("artist"), s.getString("from"),
        "", "", j.getLong("at"), art), art, listOf(s.getString("from"))) }
    synchronized(genres) { genres[k] = hit }; hit }.getOrNull()

  suspend fun record(p: Curation.Pick): TubeAlbum? = withContext(Dispatchers.IO) { findAlbum(p) }

  suspend fun playSongs(list: List<Shown>) {
    // Songs that can't be found are dropped; Player.play is called only when at least one was
    // found.
    val found = withContext(Dispatchers.IO) { list.mapNotNull { findSong(it.pick.title, it.pick.artist) } }
    if (found.isNotEmpty()) Player.play(found)
  }
}
