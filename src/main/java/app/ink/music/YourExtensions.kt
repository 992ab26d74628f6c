/*
 * Finds a playable address for a track among user-listed HTTP sources and remembers what each
 * source answered. `start` loads the source list and the last answers from disk. `stream` checks,
 * in order, a file downloaded ahead, then an answer held for the song, then an asking already in
 * flight for the same song, and only then calls `find`. `find` walks the sources that are on, in
 * file order: `kindOf` reads each server's manifest, which picks `searchProbe` or `probe`, and
 * both send their requests through `ask`. The results fill the shared concurrent maps (`found`,
 * `missed`, `down`) and the `said` flow. `keepAhead` relies on `found`, so it does nothing until
 * `stream` has produced an answer for that song.
 */
package app.ink.music

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.NoRouteToHostException
import java.net.SocketTimeoutException
import java.net.URI
import java.net.URL
import java.net.URLEncoder
import java.net.UnknownHostException
import java.security.MessageDigest
import java.text.Normalizer
import java.util.Locale
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import kotlin.math.abs

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

import org.json.JSONArray
import org.json.JSONObject

/** Community extension sources: servers the user adds, each of which may hold a
 *  stream for a track. The sources that are on are asked in the user's order;
 *  answers, misses and outages are remembered for a while. */
class YourExtensions(
    private val log: (String) -> Unit = {},
) {
    // One row of extensions.json. `url` is the row's identity: `add` and `edit` refuse an address
    // already in the list, and every cache keyed by source uses it.
    data class Source(
        val url: String,
        /** A name the user gave, or the server's own once it has been read. Empty
         *  when there is neither. */
        val name: String = "",
        val on: Boolean = false,
    )

    // Replaced whole on each `save`. `find` and `anyOn` go through `current()`, which reads the
    // file, while the edit methods build on this flow's value; `save` keeps the two in step by
    // writing both.
    private val _sources = MutableStateFlow<List<Source>>(emptyList())
    /** The list of sources, as last loaded or saved. */
    val sources: StateFlow<List<Source>> = _sources

    /** The file's mtime when it was last read, and what it held. */
    @Volatile private var read: Pair<Long, List<Source>> = -1L to emptyList()

    /** The addresses whose manifest names a lossless quality. Empty until the
     *  manifests have been read. */
    private val _lossless = MutableStateFlow<Set<String>>(emptySet())
    // Filled by `named` from its background thread and replaced whole each time. A source whose
    // manifest could not be read is simply absent from it.
    val lossless: StateFlow<Set<String>> = _lossless

    /** What each source said last, for the page to show. Kept on disk, so it
     *  survives a restart. */
    data class Said(val why: String, val at: Long, val found: Boolean)

    // Set from disk by `start` and `refreshSaid`, and to a copy of `lastSaid` after every `tell`.
    private val _said = MutableStateFlow<Map<String, Said>>(emptyMap())
    val said: StateFlow<Map<String, Said>> = _said

    // Holds the answers read from disk by `start`, and those told since. `tell` writes exactly this
    // map to the file and publishes a copy of it.
    private val lastSaid = ConcurrentHashMap<String, Said>()

    /** A source seen UNREACHABLE is not asked again for a while. */
    private val down = ConcurrentHashMap<String, Long>()

    /** A source that answered and held nothing for a song is not asked for that
     *  song again for a while. Keyed by source and song. */
    private val missed = ConcurrentHashMap<String, Long>()

    /** What answered for each song, and when it was asked. Held for an hour,
     *  measured from when it was asked. */
    private val found = ConcurrentHashMap<String, Pair<String, Long>>()

    /** Which source gave each song, by name when it has one. Only read while the
     *  song's answer in [found] is still there. */
    private val gave = ConcurrentHashMap<String, String>()

    /** What is being asked now: a second caller for the same song waits for the
     *  first's answer instead of walking the sources again. */
    private val asking = ConcurrentHashMap<String, CompletableFuture<String?>>()

    /** Where songs downloaded ahead are kept. Null means the directory passed in. */
    @Volatile var aheadIn: File? = null

    // Must run before the flows hold anything. The manifest read that `named` starts goes on after
    // this returns.
    fun start(dir: File) {
        _sources.value = load(file(dir))
        lastSaid.putAll(readSaid(dir))
        _said.value = lastSaid.toMap()
        named(dir)
    }

    private fun file(dir: File) = File(dir, "extensions.json")

    /** The current list, read from disk only when the file has changed since it was
     *  last read. */
    private fun current(dir: File): List<Source> {
        // A missing file counts as mtime 0, so it is read once, yields an empty list, and is then
        // cached until the file appears.
        val f = file(dir)
        val at = if (f.exists()) f.lastModified() else 0L
        // The initial -1 never equals a real mtime or 0, so the first call always loads. A `save`
        // changes the mtime, so the next call reloads.
        if (read.first != at) read = at to load(f)
        return read.second
    }

    // All or nothing: a missing file, bad JSON, or one entry without "url" (which `getString`
    // throws on) gives an empty list. A missing "name" becomes "" and a missing "on" becomes
    // false.
    private fun load(f: File): List<Source> = runCatching {
        val a = JSONArray(f.readText())
        (0 until a.length()).map { a.getJSONObject(it) }
            .map { o -> Source(o.getString("url"), o.optString("name"), o.optBoolean("on", false)) }
    }.getOrElse { emptyList() }

    /** Read each source's manifest in the background: which sources are lossless,
     *  and a name for those that have none yet. */
    private fun named(dir: File) {
        // A snapshot taken at call time. A source added later waits for the next call, which `add`
        // makes.
        val all = _sources.value
        if (all.isEmpty()) return
        // Each call starts its own daemon thread, which asks the manifests one after another, each
        // bounded by TIMEOUT. Being a daemon, it does not keep the process alive.
        Thread {
            // One manifest per source answers both the quality and the name.
            val kinds = all.mapNotNull { s -> manifestOf(s.url)?.let { s.url to it } }.toMap()
            // Replaces the whole set, so a source whose manifest now fails drops out of it.
            _lossless.value = kinds.filterValues { it.lossless }.keys
            val names = all.filter { it.name.isBlank() }
                .mapNotNull { s -> kinds[s.url]?.name?.takeIf { it.isNotBlank() }?.let { s.url to it } }
                .toMap()
            // Saves only when some source gains a name. The lock keeps two `named` threads from
            // interleaving their saves, and mapping over the current list rather than `all` keeps
            // rows changed in the meantime.
            if (names.isNotEmpty()) {
                synchronized(this) {
                    save(dir, _sources.value.map { s ->
                        val n = names[s.url]
                        // A name the user gave is not overwritten by the server's own.
                        if (n != null && s.name.isBlank()) s.copy(name = n) else s
                    })
                }
            }
        }.apply { isDaemon = true }.start()
    }

    /** What a source's manifest says of it, or null when it has none worth
     *  keeping: neither a search nor a name. Address templates are not asked. */
    private fun manifestOf(url: String): Kind? = runCatching {
        // `{` or `?` marks an address template or an address with its own query, which has no
        // manifest to read. Any exception from `ask` ends in the `runCatching` and gives null.
        if ('{' in url || '?' in url) return null
        val r = ask(base(url) + "/manifest.json", System.currentTimeMillis() + TIMEOUT, false)
        if (r.code != 200) return null
        // A manifest that neither searches nor carries a name is treated as absent.
        kindIn(String(r.body, Charsets.UTF_8)).takeIf { it.searches || it.name.isNotEmpty() }
    }.getOrNull()

    private fun saidFile(dir: File) = File(dir, "extensions-said.json")

    /** What each source said the last time it was asked, as kept on disk. */
    private fun readSaid(dir: File): Map<String, Said> = runCatching {
        // A missing or malformed file gives an empty map. Missing fields default to "", 0 and
        // false.
        val o = JSONObject(saidFile(dir).readText())
        o.keys().asSequence().associateWith { k ->
            val v = o.getJSONObject(k)
            Said(v.optString("why"), v.optLong("at"), v.optBoolean("found"))
        }
    }.getOrElse { emptyMap() }

    /** Re-read what the page should show from disk. */
    fun refreshSaid(dir: File) { _said.value = readSaid(dir) }

    /** Keep what a source answered, on disk and for the page. */
    private fun tell(dir: File, url: String, p: Probe) {
        // `found` is true only for AUDIO, so the page can tell a hit from a miss or an outage.
        lastSaid[url] = Said(p.why, System.currentTimeMillis(), p.answer == Answer.AUDIO)
        runCatching {
            val o = JSONObject()
            for ((k, v) in lastSaid) o.put(k, JSONObject().put("why", v.why).put("at", v.at).put("found", v.found))
            val f = saidFile(dir)
            // Written aside, then moved over, so a reader never sees half a file.
            val t = File(f.path + ".new"); t.writeText(o.toString()); t.renameTo(f)
        }
        // A copy, so the value the collectors hold does not change as `lastSaid` changes.
        _said.value = lastSaid.toMap()
    }

    // The file is written first. If `writeText` throws, the exception leaves `save` before the
    // flow changes, so flow and file stay alike. The write changes the mtime, so `current()`
    // reloads afterwards.
    private fun save(dir: File, list: List<Source>) {
        val a = JSONArray()
        list.forEach { a.put(JSONObject().put("url", it.url).put("name", it.name).put("on", it.on)) }
        file(dir).writeText(a.toString())
        _sources.value = list
    }

    /** Add a source, off. Refused if the address is not http(s) with a host, or if
     *  it is already in the list. */
    fun add(dir: File, url: String, name: String): Boolean {
        val u = clean(url) ?: return false
        synchronized(this) {
            if (_sources.value.any { it.url == u }) return false
            // Appended at the end, so a new source is asked last, and it starts off.
            save(dir, _sources.value + Source(u, name.trim(), on = false))
        }
        // Reads every source's manifest again, not only the new one.
        named(dir)
        return true
    }

    /** Change a source's address and name together. It stays on only if the
     *  address is unchanged. Refused if the address is not http(s) with a host, or
     *  if it would fold the source into another row. */
    fun edit(dir: File, old: String, url: String, name: String): Boolean {
        // Refused for an address that is not http(s) with a host.
        val u = clean(url) ?: return false
        // Keeping the same address is allowed, which lets the name change alone.
        synchronized(this) {
            if (u != old && _sources.value.any { it.url == u }) return false
            save(dir, _sources.value.map {
                // Moving to a new address turns the row off. Caches keyed by the old address, such as
                // `down`, `missed`, `kinds` and `lastSaid`, are left as they were.
                if (it.url == old) Source(u, name.trim(), it.on && u == old) else it
            })
        }
        return true
    }

    // An address not in the list changes nothing, but the file is still rewritten.
    fun turn(dir: File, url: String, on: Boolean) {
        synchronized(this) { save(dir, _sources.value.map { if (it.url == url) it.copy(on = on) else it }) }
    }

    // Removes every row with this address. Only `add` and `edit` keep addresses unique, so
    // normally that is one row.
    fun remove(dir: File, url: String) {
        synchronized(this) { save(dir, _sources.value.filter { it.url != url }) }
    }

    /** Is any source on? Answered from the list on disk; asks nothing. */
    fun anyOn(dir: File): Boolean = current(dir).any { it.on }

    /** What gave this track's answer, while that answer is still held. */
    fun by(key: String): String? = gave[key]?.takeIf { found[key] != null }

    /** Was this key seen lately? Forgotten after a while, so one outage is not a
     *  ban forever. */
    private fun recent(m: ConcurrentHashMap<String, Long>, key: String): Boolean {
        // The time is in milliseconds. With `at` = 0 and FORGET = 300_000, a check at 299_999 is
        // recent, while a check at 300_000 removes the key and answers false.
        val at = m[key] ?: return false
        if (System.currentTimeMillis() - at < FORGET) return true
        // Dropped once stale, so the map does not only grow.
        m.remove(key); return false
    }

    /** The address to play for this track, or null. Walks the sources that are on,
     *  in the user's order, and takes the first that holds this song. [ahead] gives
     *  the sources longer to answer, for a song that can wait. [level] picks a
     *  smaller quality from a searching source. */
    fun stream(dir: File, key: String, t: Track, level: Int = 0, ahead: Boolean = false): String? {
        // A song already downloaded plays from disk.
        kept(dir, key)?.let { return "file://${it.absolutePath}" }
        // A held answer only holds at the level it was asked for.
        if (foundAt[key] != null && foundAt[key] != level) found.remove(key)
        // The hour runs from when the song was asked. An answer taken at 1_000_000 is returned up
        // to 4_599_999 and is dropped at 4_600_000, and the sources are then walked again.
        found[key]?.let { (url, at) ->
            // One hour, measured from when it was asked.
            if (System.currentTimeMillis() - at < 3_600_000L) return url
            // Removed before asking again, so `by` stops naming the source of an answer that has
            // expired.
            found.remove(key)
        }
        // Bounded: past five hundred answers, all of them go.
        if (found.size > 500) { found.clear(); gave.clear() }
        // One asking per song at a time: the second caller waits on the first's
        // future, which completes with its answer, nulls included.
        val mine = CompletableFuture<String?>()
        // `putIfAbsent` returns the future of a caller already asking. A waiter gives up after
        // TIMEOUT (5 s), even for an ahead request, and gets null on timeout or failure.
        asking.putIfAbsent(key, mine)?.let { return runCatching { it.get(TIMEOUT.toLong(), TimeUnit.MILLISECONDS) }.getOrNull() }
        // A throw from `find` still completes the future with null, so waiters are released. The
        // key is removed only after the future completes, so the next caller asks afresh.
        try { mine.complete(find(dir, key, t, level, if (ahead) AHEAD else TIMEOUT)) }
        catch (e: Throwable) { mine.complete(null) }
        finally { asking.remove(key) }
        // The future is always complete here, so this returns the answer or null without blocking.
        return mine.getNow(null)
    }

    /** Is there nothing left to ask for this song right now: an answer is held, or
     *  every source that is on was down or missed it lately? */
    fun answered(dir: File, key: String): Boolean {
        // The same hour rule as `stream`, but without the level check, so an answer held at any
        // level counts.
        found[key]?.let { (_, at) -> if (System.currentTimeMillis() - at < 3_600_000L) return true }
        // `all` is true for an empty list, so with no source on this reports that nothing is left
        // to ask. The newline-joined key must match the one `find` writes.
        return current(dir).filter { it.on }
            .all { recent(down, it.url) || recent(missed, it.url + "\n" + key) }
    }

    /** The folder songs downloaded ahead are kept in. */
    private fun aheadDir(dir: File): File =
        File(aheadIn ?: dir, "extensions-whole").apply { mkdirs() }

    /** A file name for a song, from its key. A hash, because the key may hold
     *  characters no file name may hold. */
    private fun fileOf(key: String): String =
        MessageDigest.getInstance("SHA-1").digest(key.toByteArray())
            .joinToString("") { "%02x".format(it) }

    /** The file kept for this song, if there is one and it is not empty. */
    private fun kept(dir: File, key: String): File? =
        File(aheadDir(dir), fileOf(key)).takeIf { it.isFile && it.length() > 0 }

    /** Files being written now, so a song is not fetched twice over. */
    private val downloading = ConcurrentHashMap.newKeySet<String>()

    /** Download the song whose answer is held, whole, in the background. */
    fun keepAhead(dir: File, key: String) {
        // Needs an answer in `found`, so this only acts after `stream` has found one for the key.
        val link = found[key]?.first ?: return
        // The key is claimed on the caller's thread, so a second call made before the task runs is
        // refused.
        if (kept(dir, key) != null || !downloading.add(key)) return
        // One thread, so downloads run one at a time in the order they were queued.
        downloads.execute {
            val d = aheadDir(dir); val f = File(d, fileOf(key))
            val part = File(d, "${f.name}.part")
            val t0 = System.currentTimeMillis()
            try {
                // Up to eight attempts within five minutes, each resuming with a
                // Range request from what the part file already holds.
                var total = -1L
                var ok = false
                // Starting from an empty part means the resume offsets below count only bytes from
                // this run.
                part.delete()  // a part left from an earlier run is not trusted
                // Eight attempts at most, and none is started after 300_000 ms (five minutes) from
                // `t0`.
                for (n in 0 until 8) {
                    if (System.currentTimeMillis() - t0 > 300_000) break
                    val got = part.length()
                    val c = (URL(link).openConnection() as HttpURLConnection).apply {
                        connectTimeout = 15_000; readTimeout = 30_000
                        instanceFollowRedirects = true
                        // With 1_048_576 bytes already held, the server is asked for
                        // "bytes=1048576-".
                        if (got > 0) setRequestProperty("Range", "bytes=$got-")
                    }
                    // A failure to connect counts as code -1. That is not 4xx, so it is retried.
                    val code = runCatching { c.responseCode }.getOrDefault(-1)
                    // 5xx and -1 retry. 4xx ends the loop.
                    if (code !in 200..299) {
                        // A client error will not change on asking again.
                        log("download ahead: http $code"); c.disconnect(); if (code in 400..499) break else continue
                    }
                    // A 200 to a ranged request is the whole file again.
                    val from = if (got > 0 && code == 200) { part.delete(); 0L } else got
                    // Set once, on the first 2xx. "Content-Range: bytes 500-999/1000" gives 1000.
                    // Without that header, a Content-Length of 500 at an offset of 500 also gives
                    // 1000. Otherwise the size is unknown (-1).
                    if (total < 0) total = c.getHeaderField("Content-Range")
                        ?.substringAfterLast('/')?.toLongOrNull()
                        ?: c.contentLengthLong.takeIf { it > 0 }?.plus(from) ?: -1L
                    // Appends to the part. A broken copy is noted, and the checks below decide
                    // whether to try again.
                    ok = runCatching { c.inputStream.use { i -> FileOutputStream(part, true).use { o ->
                        i.copyTo(o, MOST) } } }.isSuccess
                    c.disconnect()
                    // With the size unknown, one body read to its end is taken as the whole file.
                    if ((total < 0 && ok) || (total >= 0 && part.length() >= total)) break     // whole, or length unknown and it ended
                }
                // A short file is not kept: `return@execute` still passes through `finally`, which
                // deletes the part.
                if ((total > 0 && part.length() < total) || (total < 0 && !ok)) {
                    log("download ahead: only ${part.length() / 1024} of ${total / 1024} KB, let go"); return@execute
                }
                // If the rename fails, nothing is logged, and the part is deleted in `finally`.
                if (part.renameTo(f)) {
                    log("downloaded ahead: ${f.length() / 1024} KB in ${(System.currentTimeMillis() - t0) / 1000} s")
                }
                // Sorted newest first by mtime, so the file just renamed is among those kept.
                // Unfinished parts are not counted.
                val kept = d.listFiles()?.filterNot { it.name.endsWith(".part") }
                    ?.sortedByDescending { it.lastModified() }.orEmpty()
                // Only the four newest are kept.
                kept.drop(4).forEach { it.delete() }
            } catch (e: Exception) {
                // Only the exception's class name is logged. `finally` still deletes the part and
                // releases the key.
                log("download ahead: ${e.javaClass.simpleName}")
            } finally { part.delete(); downloading.remove(key) }
        }
    }
    // The thread is a daemon and named, so queued downloads never keep the process alive.
    private val downloads: ExecutorService = Executors.newSingleThreadExecutor {
        Thread(it, "ink-ext-download").apply { isDaemon = true } }

    /** Each server's manifest, held for an hour. */
    private val kinds = ConcurrentHashMap<String, Pair<Kind, Long>>()

    // Unlike `manifestOf`, this caches: a real manifest or a non-200 answer (as `plain`) is held
    // for an hour, and only a request that threw is retried on the next `find`.
    private fun kindOf(url: String): Kind? {
        // Returns the shared plain kind at once, without a request.
        if ('{' in url || '?' in url) return plain   // an address template, no manifest to read
        // The same one-hour window as `found`, counted from when the manifest was read.
        kinds[url]?.let { (k, at) -> if (System.currentTimeMillis() - at < 3_600_000L) return k }
        // The deadline is TIMEOUT, whatever reach the caller gave `find`.
        val r = try { ask(base(url) + "/manifest.json", System.currentTimeMillis() + TIMEOUT, false) }
            catch (_: Exception) { return null }     // unreachable: not remembered
        // A non-200 answer is remembered as a plain server, so the address is probed directly.
        val k = if (r.code == 200) kindIn(String(r.body, Charsets.UTF_8)) else plain
        kinds[url] = k to System.currentTimeMillis()
        return k
    }

    /** The level each held answer was asked at. */
    private val foundAt = ConcurrentHashMap<String, Int>()

    // Returns the first AUDIO answer's address. Each source's answer is logged, told to the page,
    // and recorded in `found`, `missed` or `down`.
    private fun find(dir: File, key: String, t: Track, level: Int, timeout: Int): String? {
        // `current()` rereads the file when its mtime changed. The order of asking is the file's
        // order.
        for (s in current(dir).filter { it.on }) {
            // The host is used only for the log and as the last name in `gave`. An address `URI`
            // cannot parse gives "".
            val host = runCatching { URI(s.url).host }.getOrNull().orEmpty()
            // A source that was down, or missed this song, lately is not asked again.
            if (recent(down, s.url) || recent(missed, "${s.url}\n$key")) continue
            // A new manifest read is itself bounded by TIMEOUT, on top of the probe's own
            // `timeout`.
            val kind = kindOf(s.url)
            // Built for every source. It is used by plain probing and as the fallback address when
            // a probe returns no stream.
            val target = address(s.url, t)
            // A null kind is treated as an outage without another request. The level only affects
            // searching servers, through `Kind.at`.
            val p = when {
                kind == null -> Probe(Answer.UNREACHABLE, "unreachable (no manifest answer)")
                kind.searches -> searchProbe(s.url, kind.at(level), t, timeout)
                else -> probe(target, timeout)
            }
            log("$host: ${p.why}")
            // Every source asked is told, so the said file is rewritten once per source per walk.
            tell(dir, s.url, p)
            when (p.answer) {
                Answer.AUDIO -> {
                    val url = p.stream ?: target
                    // The level is recorded so that `stream` drops this answer when the same song
                    // is asked at another level.
                    found[key] = url to System.currentTimeMillis(); foundAt[key] = level
                    // The row's own name first, then the server's, then its host.
                    gave[key] = s.name.trim().ifEmpty { kind?.name.orEmpty() }.ifEmpty { host }
                    return url
                }
                // A miss is per source and song, so that source is still asked for other songs.
                Answer.NOTHING -> missed["${s.url}\n$key"] = System.currentTimeMillis()
                // An outage holds the whole source back for all songs, for FORGET.
                Answer.UNREACHABLE -> down[s.url] = System.currentTimeMillis()
            }
        }
        // A null result is not held, so the next `stream` walks again. Only the marks in `missed`
        // and `down` slow it.
        return null
    }

    // Request and parsing helpers that hold no per-instance state. Only the caches above belong to
    // an instance.
    companion object {
        /** How long a source has to answer for the song that is playing. */
        private const val TIMEOUT = 5000
        /** The longer reach, for a song that can wait. */
        private const val AHEAD = 30_000
        /**
         * 300_000 ms, five minutes, used by `recent` for `down` and `missed`.
         */
        private const val FORGET = 5 * 60_000L
        /** The most bytes read from a body, and the copy buffer's size. */
        private const val MOST = 65536

        /** No manifest: the address is the whole thing. */
        private val plain = Kind(false)

        /** Cuts a connection that is still open past its deadline. */
        private val watchdog: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor {
            // A single daemon thread, shared by every `ask` in the process, that only runs the
            // scheduled disconnects.
            Thread(it, "ink-extension").apply { isDaemon = true }
        }

        /** The keys a stream's link may be found under. */
        private val LINKS = listOf("url", "directUrl", "streamUrl", "streamURL", "mediaUrl")

        /** Endings stripped from an address to reach the server's base. */
        private val ENDINGS = listOf("/manifest.json", "/manifest", "/search", "/stream")

        /** The address, trimmed, if it is http(s) with a host; null otherwise. */
        fun clean(url: String): String? {
            // Leading and trailing space is dropped, and the trimmed address is the one stored.
            val u = url.trim()
            val m = Regex("^(https?)://([^/?#]*)").find(u)
            val ok = if (m == null) false else {
                // User info is dropped: "user@[::1]:8080" becomes "[::1]:8080".
                val authority = m.groupValues[2].substringAfterLast('@')
                val host = if (authority.startsWith("[")) authority.substringBefore(']').drop(1)
                    else authority.substringBefore(':')
                host.isNotBlank()
            }
            return if (ok) u else null
        }

        /**
         * A finished request: its status, its content type in lower case without parameters, and a
         * body that is empty unless it was read.
         */
        private class Answered(val code: Int, val type: String, val body: ByteArray)

        /** One request, done by [until] or thrown away. [ranged] asks for the first
         *  byte only. The body is only read for a 2xx answer that is not audio. */
        private fun ask(url: String, until: Long, ranged: Boolean): Answered {
            /**
             * The time left before `until`. With no time left, it throws without opening a
             * connection, which callers treat like any other failed request.
             */
            val left = (until - System.currentTimeMillis()).toInt()
            if (left <= 0) throw SocketTimeoutException("too slow")
            val c = URL(url).openConnection() as HttpURLConnection
            // The timeouts alone do not bound a slow trickle; this cuts it.
            val cut = watchdog.schedule(Runnable { runCatching { c.disconnect() } }, left.toLong(), TimeUnit.MILLISECONDS)
            try {
                c.connectTimeout = left
                c.readTimeout = left
                c.instanceFollowRedirects = true
                if (ranged) c.setRequestProperty("Range", "bytes=0-0")
                // Reading the code sends the request and waits for the answer headers.
                val code = c.responseCode
                // "Audio/MPEG; charset=x" becomes "audio/mpeg". A missing type becomes "".
                val type = c.contentType?.substringBefore(';')?.trim()?.lowercase(Locale.ROOT) ?: ""
                // The same test as `audio()`. An audio answer's body is never read, so a probe
                // does not pull the song.
                val said = (code == 200 || code == 206) &&
                    (type.startsWith("audio/") || type == "application/octet-stream")
                // Only a 2xx that is not audio is read, up to MOST bytes. A read that fails,
                // including one cut by the watchdog, gives an empty body.
                val body = if (code in 200..299 && !said)
                    runCatching { c.inputStream.use { readSome(it) } }.getOrElse { ByteArray(0) }
                else ByteArray(0)
                // Checked after the read, so a body cut short at the deadline is reported as too
                // slow rather than as an empty answer.
                if (System.currentTimeMillis() >= until) throw SocketTimeoutException("too slow")
                return Answered(code, type, body)
            } finally {
                // The disconnect is cancelled only if it has not already run. Disconnecting again
                // here is harmless and releases the connection either way.
                cut.cancel(false)
                runCatching { c.disconnect() }
            }
        }

        /**
         * Reads until end of stream or MOST bytes. A 100_000-byte body gives exactly 65_536,
         * because each read is sized never to pass the cap.
         */
        private fun readSome(i: InputStream): ByteArray {
            val out = ByteArrayOutputStream()
            val b = ByteArray(8192)
            while (out.size() < MOST) {
                val n = i.read(b, 0, minOf(b.size, MOST - out.size()))
                if (n < 0) break
                out.write(b, 0, n)
            }
            return out.toByteArray()
        }

        private fun audio(r: Answered): Boolean =
            (r.code == 200 || r.code == 206) &&
                (r.type.startsWith("audio/") || r.type == "application/octet-stream")

        /** The stream link in a JSON answer, at its top or under "data". */
        fun linkIn(body: String): String? = runCatching { linkOf(JSONObject(body.trim())) }.getOrNull()

        /**
         * The top level is tried first, in LINKS order, then "data". A missing key gives "" from
         * `optString`, which `isLink` rejects.
         */
        private fun linkOf(o: JSONObject): String? =
            LINKS.firstNotNullOfOrNull { k -> o.optString(k).takeIf { isLink(it) } }
                ?: o.optJSONObject("data")?.let { d ->
                    LINKS.firstNotNullOfOrNull { k -> d.optString(k).takeIf { isLink(it) } }
                }

        /**
         * Only absolute http(s) links count. A relative path is not a link here.
         */
        private fun isLink(s: String): Boolean = s.startsWith("https://") || s.startsWith("http://")

        /** Does a JSON answer say its stream is lossless? */
        fun losslessIn(body: String): Boolean = runCatching {
            // Reads "data" when present, otherwise the top object.
            // {"data":{"audioQuality":"HI_RES_LOSSLESS"}} is lossless, and so is a "format" of
            // "flac".
            val o = JSONObject(body.trim()).let { it.optJSONObject("data") ?: it }
            o.optString("format").lowercase(Locale.ROOT) in setOf("flac", "alac", "wav") ||
                listOf("quality", "audioQuality").any { k ->
                    val q = o.optString(k).lowercase(Locale.ROOT)
                    "lossless" in q || "hi_res" in q || "hires" in q
                }
        }.getOrDefault(false)

        /** Does a JSON answer say its stream is encrypted? */
        fun encrypted(body: String): Boolean = runCatching {
            // True if either the top level or "data" sets "encrypted". Bad JSON counts as not
            // encrypted.
            val o = JSONObject(body.trim())
            o.optBoolean("encrypted") || o.optJSONObject("data")?.optBoolean("encrypted") == true
        }.getOrDefault(false)

        /** Ask an address for a song: audio itself, or JSON with a link to audio. */
        fun probe(target: String, timeout: Int = TIMEOUT): Probe {
            // One deadline covers every request in this probe: the first, the whole JSON, and the
            // link.
            val until = System.currentTimeMillis() + timeout
            // Any exception on the first request means the source could not be reached.
            val r = try { ask(target, until, true) } catch (e: Exception) {
                return Probe(Answer.UNREACHABLE, "unreachable (${e.javaClass.simpleName})")
            }
            // The request asked for one byte, so confirming audio costs almost nothing.
            if (audio(r)) return Probe(Answer.AUDIO, "playing from it", target)
            // The server answered, so this is a miss for the song, not an outage.
            if (r.code !in 200..299) return Probe(Answer.NOTHING, "nothing for this song (http ${r.code})")
            // A body that starts with '{' is read as JSON, whatever its type says.
            val json = r.type == "application/json" ||
                r.body.firstOrNull { !it.toInt().toChar().isWhitespace() } == '{'.code.toByte()
            // Neither audio nor JSON: a miss, with the type in the reason.
            if (!json) return Probe(Answer.NOTHING, "nothing for this song (not audio: ${r.type.ifEmpty { "no type" }})")
            // A ranged answer holds one byte; the JSON has to be asked for whole.
            val body = if (r.code == 206) {
                // Asks again without Range. A failure here is an outage, because it is the source
                // itself that did not answer.
                try { ask(target, until, false).body } catch (e: Exception) {
                    return Probe(Answer.UNREACHABLE, "unreachable (${e.javaClass.simpleName})")
                }
            } else r.body
            // The body is decoded as UTF-8. It holds at most MOST bytes, so longer JSON is cut
            // short and fails to parse.
            val text = String(body, Charsets.UTF_8)
            // An encrypted stream is a miss, even when a link is present.
            if (encrypted(text)) return Probe(Answer.NOTHING, "nothing for this song (its stream is encrypted)")
            // JSON without any usable http(s) link under the LINKS keys is a miss.
            val link = linkIn(text) ?: return Probe(Answer.NOTHING, "nothing for this song (json without a url)")
            // A dead link counts as NOTHING rather than UNREACHABLE, so the source is not held
            // back for other songs.
            val l = try { ask(link, until, true) } catch (e: Exception) {
                return Probe(Answer.NOTHING, "its link didn't answer (${e.javaClass.simpleName})")
            }
            // The link must itself answer with audio to a one-byte request.
            return if (audio(l)) Probe(Answer.AUDIO, "playing from its link", link)
            else Probe(Answer.NOTHING,
                "its link wasn't audio (${if (l.code !in 200..299) "http ${l.code}" else l.type.ifEmpty { "no type" }})")
        }

        /** The address with the track filled in: its {field} placeholders if it has
         *  any, else the fields appended as query parameters. */
        fun address(url: String, t: Track): String {
            // The duration is sent in whole seconds, truncated: 215_900 ms becomes "215". The map
            // keeps this order for appended parameters.
            val fields = linkedMapOf(
                "title" to t.title,
                "artist" to t.artist,
                "album" to t.album,
                "duration" to (t.durationMs / 1000).toString(),
                "id" to t.id,
            )
            // One known placeholder switches to template mode. Unknown `{…}` text is left as it
            // is.
            return if (fields.keys.any { "{$it}" in url })
                fields.entries.fold(url) { u, (k, v) -> u.replace("{$k}", enc(v)) }
            else url + (if ('?' in url) "&" else "?") +
                fields.entries.joinToString("&") { (k, v) -> "$k=${enc(v)}" }
        }

        /** The server's base address: without query, fragment, trailing slashes,
         *  or one known endpoint ending. */
        fun base(url: String): String {
            var u = url.trim().substringBefore('#').substringBefore('?').trimEnd('/')
            ENDINGS.firstOrNull { u.endsWith(it, ignoreCase = true) }
                ?.let { u = u.dropLast(it.length).trimEnd('/') }
            return u
        }

        /** What a manifest says: a searching server only if it offers both "search"
         *  and "stream"; plain otherwise. */
        fun kindIn(body: String): Kind = runCatching {
            // Unparsable JSON gives `plain`, through `getOrDefault`.
            val o = JSONObject(body.trim())
            // Without a "resources" array, the server is plain.
            val res = o.optJSONArray("resources") ?: return plain
            val has = (0 until res.length()).map { res.optString(it) }
            if ("search" !in has || "stream" !in has) return plain
            // Takes the first settings object whose key is "quality". Entries that are not objects
            // are skipped.
            val setting = o.optJSONArray("settings")?.let { a ->
                (0 until a.length()).map { a.optJSONObject(it) }
                    .firstOrNull { it?.optString("key") == "quality" }
            }
            // A blank or missing default means no quality parameter is sent.
            val quality = setting?.optString("default")?.takeIf { it.isNotBlank() }
            // Blank or missing option values are dropped.
            val options = setting?.optJSONArray("options")?.let { a ->
                (0 until a.length()).mapNotNull { a.optJSONObject(it)?.optString("value")?.takeIf { v -> v.isNotBlank() } }
            } ?: emptyList()
            // The name is trimmed and cut to 40 characters. `small` starts false and is set only
            // by `at`.
            Kind(true, quality, o.optString("name").trim().take(40), options)
        }.getOrDefault(plain)

        /** A title or artist reduced for comparing: lower case, no accents, no
         *  bracketed parts, nothing after " - " or a featuring, letters and digits
         *  only. */
        private fun norm(s: String): String {
            // "Café (Live) - Remastered" becomes "cafe (live) - remastered", then "cafe  -
            // remastered", then "cafe ", then "cafe".
            var x = Regex("\\p{M}+").replace(Normalizer.normalize(s.lowercase(Locale.ROOT), Normalizer.Form.NFD), "")
            // A bracket removed here may leave spaces, which the final letters-and-digits filter
            // drops.
            x = Regex("[(\\[][^)\\]]*[)\\]]").replace(x, " ").substringBefore(" - ")
            // A featuring needs a space on each side: "song feat. x" becomes "song", while
            // "songfeat" is left as it is.
            x = Regex("\\s(feat\\.?|ft\\.?|featuring)\\s.*").replace(x, "")
            return x.filter { it.isLetterOrDigit() }
        }

        /** The id of the search hit that matches the track, or null. */
        fun pick(body: String, t: Track): String? = picked(body, t)?.optString("id")

        /** The search hit with the same title and a matching artist, closest in
         *  length and within six seconds of it. */
        private fun picked(body: String, t: Track): JSONObject? = runCatching {
            // A body without a "tracks" array gives no hit.
            val tracks = JSONObject(body.trim()).optJSONArray("tracks") ?: return null
            // A title that normalises to nothing cannot match, so no hit.
            val title = norm(t.title).ifEmpty { return null }
            // "A & B feat. C" splits into "a", "b" and "c". Parts shorter than two characters are
            // dropped, so "x" never counts.
            val artists = Regex(",|&| and | x | feat\\.? | ft\\.? | with ", RegexOption.IGNORE_CASE)
                .split(t.artist).map { norm(it) }.filter { it.length >= 2 }
            // A candidate needs an id and the same normalised title. Its artist must contain one
            // of ours, or be two or more characters and contained in one of ours. The length
            // difference counts as 0 when either length is unknown, so such a hit ties for best.
            val secs = t.durationMs / 1000
            (0 until tracks.length()).mapNotNull { tracks.optJSONObject(it) }
                .filter { it.optString("id").isNotBlank() && norm(it.optString("title")) == title }
                .filter { c ->
                    val a = norm(c.optString("artist"))
                    // With no artist to compare, a known length has to vouch instead.
                    (artists.isEmpty() && secs > 0) || artists.any { it in a || (a.length >= 2 && a in it) }
                }
                .map { it to if (secs > 0 && it.optLong("duration") > 0) abs(it.optLong("duration") - secs) else 0L }
                .filter { it.second <= 6 }
                .minByOrNull { it.second }?.first
        }.getOrNull()

        /**
         * `URLEncoder` writes a space as "+". This turns it into %20, so values are right in paths
         * too. A literal "+" is already %2B and is left alone.
         */
        private fun enc(s: String): String = URLEncoder.encode(s, "UTF-8").replace("+", "%20")

        /** Ask a searching server: search for the track, take the matching hit, and
         *  ask its stream link, from the hit or from the server's stream endpoint. */
        fun searchProbe(url: String, kind: Kind, t: Track, timeout: Int = TIMEOUT): Probe {
            // One deadline shared by the search, the stream endpoint and the link check.
            val until = System.currentTimeMillis() + timeout
            val b = base(url)
            // "Title Artist". A blank part is dropped, so an empty artist leaves just the title.
            val q = listOf(t.title, t.artist).filter { it.isNotBlank() }.joinToString(" ")
            // Only failures to connect or resolve mark the source down. A timeout or other error
            // is a miss for this song alone.
            fun failed(e: Exception, what: String): Probe =
                if (e is ConnectException || e is UnknownHostException || e is NoRouteToHostException)
                    Probe(Answer.UNREACHABLE, "unreachable (${e.javaClass.simpleName})")
                else Probe(Answer.NOTHING, "$what didn't answer (${e.javaClass.simpleName})")
            val s = try {
                // The quality is sent only when the kind has one, and "atmos=none" is always sent.
                ask("$b/search?q=${enc(q)}${kind.quality?.let { "&quality=${enc(it)}" } ?: ""}&atmos=none", until, false)
            } catch (e: Exception) { return failed(e, "its search") }
            // Any status other than 200 is a miss.
            if (s.code != 200) return Probe(Answer.NOTHING, "nothing for this song (search http ${s.code})")
            val hit = picked(String(s.body, Charsets.UTF_8), t)
                ?: return Probe(Answer.NOTHING, "nothing for this song (not in its search)")
            // The hit's own link, unless it is encrypted or lossless where a smaller
            // quality was chosen; then the stream endpoint is asked.
            val link = listOf("streamURL", "streamUrl", "directUrl")
                .firstNotNullOfOrNull { k -> hit.optString(k).takeIf { isLink(it) } }
                ?.takeIf { !hit.optBoolean("encrypted") && !(kind.small && losslessIn(hit.toString())) }
                ?: run {
                    // The path carries the hit's id, encoded. The quality goes into the query, as
                    // in the search.
                    val st = try {
                        ask("$b/stream/${enc(hit.optString("id"))}?${kind.quality?.let { "quality=${enc(it)}&" } ?: ""}atmos=none",
                            until, false)
                    } catch (e: Exception) { return failed(e, "its stream") }
                    // A non-200 from the stream endpoint is a miss.
                    if (st.code != 200) return Probe(Answer.NOTHING, "nothing for this song (stream http ${st.code})")
                    val text = String(st.body, Charsets.UTF_8)
                    // An encrypted answer from the endpoint is a miss too.
                    if (encrypted(text)) return Probe(Answer.NOTHING, "nothing for this song (its stream is encrypted)")
                    // At a level above 0, a lossless answer is refused rather than played.
                    if (kind.small && losslessIn(text)) {
                        return Probe(Answer.NOTHING, "nothing for this song (only lossless, a smaller quality chosen)")
                    }
                    // The link found here becomes the value of `link`.
                    linkIn(text) ?: return Probe(Answer.NOTHING, "nothing for this song (stream without a url)")
                }
            // A failed link check is a miss, not an outage, as in `probe`.
            val l = try { ask(link, until, true) } catch (e: Exception) {
                return Probe(Answer.NOTHING, "its link didn't answer (${e.javaClass.simpleName})")
            }
            // The probe's stream is the link, not the search address.
            return if (audio(l)) Probe(Answer.AUDIO, "playing from its search", link)
            else Probe(Answer.NOTHING,
                "its link wasn't audio (${if (l.code !in 200..299) "http ${l.code}" else l.type.ifEmpty { "no type" }})")
        }
    }

    // AUDIO ends `find`'s walk and is held. NOTHING marks this source missed for this song.
    // UNREACHABLE marks the source down.
    enum class Answer { AUDIO, NOTHING, UNREACHABLE }

    /** What a source's manifest says of it: whether it searches, its quality
     *  setting and options, and its name. */
    class Kind(
        val searches: Boolean,
        val quality: String? = null,
        val name: String = "",
        val options: List<String> = emptyList(),
        val small: Boolean = false,
    ) {
        /**
         * Substring match on the quality: "LOSSLESS" and "24bit" are lossless, while "high" and a
         * null quality are not.
         */
        val lossless: Boolean
            get() = quality?.lowercase(Locale.ROOT)?.let { q ->
                listOf("lossless", "hires", "hi-res", "max", "flac", "24").any { it in q }
            } ?: false

        /** This kind at [level]: 1 asks for "high", 2 for "low" or else "high";
         *  otherwise the default quality. Above level 0 it is marked small. */
        fun at(level: Int): Kind {
            // With options ["LOW","HIGH","LOSSLESS"] and the default "LOSSLESS": level 1 gives
            // "HIGH", level 2 "LOW", and level 0 "LOSSLESS" with `small` false. An option missing
            // at its level falls back to the default, and the result is still marked small.
            fun named(w: String) = options.firstOrNull { it.equals(w, ignoreCase = true) }
            val q = when (level) {
                1 -> named("high")
                2 -> named("low") ?: named("high")
                else -> null
            } ?: quality
            return Kind(searches, q, name, options, level > 0)
        }
    }

    // `stream` is set only for AUDIO answers in this code. `why` is the text the page shows for
    // the source.
    data class Probe(val answer: Answer, val why: String, val stream: String? = null)

    // A `durationMs` of 0 means the length is unknown, which `picked` treats as no length to
    // compare.
    data class Track(
        val title: String,
        val artist: String,
        val album: String,
        val durationMs: Long,
        val id: String,
    )
}
