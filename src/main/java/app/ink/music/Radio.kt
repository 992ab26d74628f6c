/*
 * Builds the next batch of songs to follow a set of seed songs. after() asks for one candidate
 * list per seed, up to three. The Mode picks the source: related() tries the server, then
 * online(), then a YouTube artist search, then local files; online() merges four services;
 * offline() scores local files. rank() merges those lists by seed weight, folds in taste, session
 * skips and recent suggestions, and drops queued, recently heard, blocked and over-represented
 * songs. With a target tempo, found() ranks deeper and keeps measured tempos that fit, and every
 * returned song is stamped in a suggestion log kept in memory and on disk.
 */
package app.ink.music

import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import kotlin.math.abs
import kotlinx.coroutines.runBlocking
import org.json.JSONObject

/**
 * What plays next when the queue runs out: similar songs for the seeds, from the server,
 * online services or your own files, kept fresh against the queue and recent plays.
 */
object Radio {

    /**
     * A seed whose id starts with "y" is treated by related() and online() as already on YouTube:
     * the server is skipped and the id is used directly.
     */
    data class Seed(val id: String, val title: String, val artist: String)

    /** How many to add at a time. */
    private const val BATCH = 10

    /** The top seed counts most. */
    private val WEIGHT = floatArrayOf(1.0f, 0.6f, 0.4f)

    /** Plays within this long count as just heard. */
    private const val RECENT = 6 * 60 * 60 * 1000L

    /**
     * Editions of a song rather than the song: sped up, slowed, nightcore,
     * karaoke, 8D, bass boosted, reverb.
     */
    private val versions = Regex(
        "\\b(sped ?up|slowed|nightcore|karaoke|8d audio|bass ?boosted|reverb)\\b",
        RegexOption.IGNORE_CASE
    )

    /** Whether a title is an edition rather than the song itself. */
    fun odd(title: String) = title.contains(versions)

    /** Skips per artist in this session. */
    private val skips = ConcurrentHashMap<String, Int>()

    /** At most this many songs by one artist in a batch. */
    private const val SAME_ARTIST = 2

    /**
     * A getter, so the path is rebuilt from Home.dir on every access rather than fixed at first
     * use.
     */
    private val suggestedFile: File get() = File(Home.dir, "similar-suggested.json")

    /** When each song (by key) was last suggested, loaded once from disk. */
    private val said: MutableMap<String, Long> by lazy {
        // Built on first access only; a concurrent map because suggested() updates and prunes it
        // while rank() reads it.
        val map = ConcurrentHashMap<String, Long>()
        // If reading or parsing throws, the map keeps whatever entries were read before the
        // failure, possibly none.
        runCatching {
            val o = JSONObject(readText(suggestedFile))
            o.keys().forEach { k -> map[k] = o.getLong(k) }
        }
        map
    }

    /** Pick more tracks to follow the seeds, fresh against the queue and recent plays, and remember them as suggested. */
    fun after(seeds: List<Seed>, queued: Set<String>, tempo: Double? = null, mode: Mode = Mode.BOTH): List<Song> {
        // Stamping happens after the search, so only songs actually returned are marked; an empty
        // result writes nothing.
        val sent = found(seeds, queued, tempo, mode)
        suggested(sent)
        return sent
    }

    /** Records what was just suggested and keeps the newest 600 still within the window on disk. */
    private fun suggested(sent: List<Song>) {
        if (sent.isEmpty()) return
        val now = System.currentTimeMillis()
        sent.forEach { said[key(it.title, it.artist)] = now }
        // Entries older than 21 days (1,814,400,000 ms) are dropped, then only the 600 newest
        // survive; for example, 700 live entries lose their 100 oldest.
        val live = said.entries.filter { now - it.value < SUGGESTED_FOR }.sortedByDescending { it.value }.take(600)
        // Prunes the in-memory map to exactly the set written below, so memory and disk hold the
        // same keys.
        said.keys.retainAll(live.map { it.key }.toSet())
        // A failed write is swallowed; the in-memory stamps still apply for the rest of this run.
        runCatching {
            Keep.write(suggestedFile, JSONObject(live.associate { it.key to it.value }).toString())
        }
    }

    /** How long a suggestion counts as recently offered. */
    private const val SUGGESTED_FOR = 1000L * 60 * 60 * 24 * 21

    /**
     * A key never stamped is not recent; rank() uses this to subtract 0.8 from a song's score.
     */
    private fun saidLately(k: String): Boolean {
        val at = said[k] ?: return false
        return System.currentTimeMillis() - at < SUGGESTED_FOR
    }

    private fun found(seeds: List<Seed>, queued: Set<String>, tempo: Double?, mode: Mode): List<Song> {
        if (seeds.isEmpty()) return emptyList()
        // At most three seeds are used, one list per entry of WEIGHT, because rank() indexes
        // WEIGHT by list position.
        val lists = seeds.take(WEIGHT.size).map { seed ->
            when (mode) {
                Mode.BOTH -> related(seed)
                Mode.ONLINE -> online(seed)
                Mode.OFFLINE -> offline(seed)
            }
        }
        // What you've just heard, not what you once played.
        val since = System.currentTimeMillis() - RECENT
        // Both the song id and its title/artist key go in, so a replay of the same song under
        // another id is still caught.
        val heard = History.read()
            .filter { it.at >= since }
            .flatMap { listOf(it.id, key(it.title, it.artist)) }.toHashSet()

        // No target tempo: one short, already-ranked list is enough.
        if (tempo == null) return rank(seeds, lists, queued, heard)

        // With a target tempo, rank deeper and measure until enough candidates match it.
        val candidates = rank(seeds, lists, queued, heard, 30)
        // Pairs candidates with their measured tempo in rank order; a candidate whose tempo can't
        // be read or isn't usable is skipped, not kept as unknown.
        val read = ArrayList<Pair<Song, Tempos.Read>>()
        for (s in candidates) {
            val r = Tempos.of(s) ?: continue
            if (!r.usable) continue // not steady enough to match
            read += s to r
            // Fits are counted over everything read so far, so decoding stops as soon as the tenth
            // match of the target is found.
            if (read.count { Tempos.fits(it.second.bpm, tempo, 0.06) } >= BATCH) break // got enough, stop decoding
        }
        // Saved once after the loop, whatever was measured.
        Tempos.save()

        val fit = read.filter { Tempos.fits(it.second.bpm, tempo, 0.06) }
        // Too few within 6%: take the five closest in tempo instead.
        val pick = if (fit.size >= 3) fit else read.sortedBy { abs(it.second.bpm - tempo) }.take(5)
        return pick.take(BATCH).map { it.first }
    }

    /** Counts a skip against the artist for this session. */
    fun skipped(artist: String) {
        // Only the first credited artist counts: "A, B" is charged to "a", the same key that
        // yours() and rank() look up.
        val who = artist.lowercase().substringBefore(",").trim()
        skips[who] = (skips[who] ?: 0) + 1
    }

    /**
     * Returns a score adjustment for the artist, or null to exclude the artist's songs from the
     * batch.
     */
    private fun yours(artist: String, taste: Taste, refused: Set<String>): Float? {
        val who = artist.lowercase().substringBefore(",").trim()
        // a refused artist is never offered
        if (who in refused) return null
        val skipped = skips[who] ?: 0
        // Two skips in a session and the artist stops being offered.
        if (skipped >= SAME_ARTIST) return null
        // Taste is looked up with the artist cut at ", " in its original case, unlike the
        // lowercased key used for skips.
        val known = taste.of(artist.substringBefore(", ")).toFloat()
        // Reached only with 0 or 1 skips. Example: known 1.0, appetite 0.5 and one skip give 1.0 ×
        // 0.5 × 0.6 − 0.5 = −0.2; a larger appetite shrinks the taste boost.
        return known * (1f - taste.appetite.toFloat()) * 0.6f - skipped * 0.5f
    }

    /**
     * Merges the per-seed lists into one ordered batch. lists may hold at most three lists, since
     * WEIGHT is indexed by position, and seeds must not be empty because the final spacing uses
     * the first seed's artist.
     */
    fun rank(
        seeds: List<Seed>,
        lists: List<List<Song>>,
        queued: Set<String>,
        heard: Set<String>,
        batch: Int = BATCH
    ): List<Song> {
        val taste = Fresh.taste.value
        val refused = Fresh.refused().map { it.lowercase().substringBefore(",").trim() }.toSet()
        // A seed can be an edit on purpose, and then editions are not a detour.
        val asked = seeds.any { it.title.contains(versions) }
        // Keys of the seeds themselves, so no seed comes back as a pick.
        val seen = seeds.map { key(it.title, it.artist) }.toHashSet()
        val found = LinkedHashMap<String, Ranked>()
        lists.forEachIndexed { i, list ->
            list.forEachIndexed { rank, s ->
                val w = WEIGHT[i] * (1f - rank.toFloat() / (list.size + 1))
                // A song found by several seeds shares one key, and its weights add up, so
                // agreement between seeds lifts it.
                found.getOrPut(key(s.title, s.artist)) { Ranked(s, 0f) }.score += w
            }
        }
        // Drop the seeds' own namesakes, unless they are all there is.
        val namesakes = found.filter { (_, f) ->
            seeds.any { s -> Similar.namesake(f.song.title, f.song.artist, s.title, s.artist) }
        }
        // When every candidate is a namesake, all are kept rather than returning nothing.
        if (namesakes.size < found.size) found.keys.removeAll(namesakes.keys)

        // Taste and skips fold in as score; recently suggested songs sink.
        val gone = HashSet<String>()
        for ((k, f) in found) {
            val y = yours(f.song.artist, taste, refused)
            if (y == null) { gone.add(k); continue } // the ban is absolute
            // A song stamped within the last 21 days loses a flat 0.8 on top of its taste and skip
            // adjustment.
            f.score += y - (if (saidLately(k)) 0.8f else 0f)
        }

        val byArtist = HashMap<String, Int>()
        // Sorting comes before the artist cap, so each artist keeps its two highest-scoring songs.
        val picked = found.entries
            .filter { it.key !in gone }
            .sortedByDescending { it.value.score }
            .filter { (k, f) ->
                val s = f.song
                val who = s.artist.lowercase().substringBefore(",").trim()
                when {
                    // Both the id and the key are checked against the queue and history, since
                    // either form may be present there.
                    s.id in queued || k in queued || k in seen ||
                    s.id in heard || k in heard -> false
                    Blocked.hides(s) -> false
                    !asked && versions.containsMatchIn(s.title) -> false
                    else -> {
                        val n = byArtist[who] ?: 0
                        // Only songs that passed every other test use up an artist's slot, so a
                        // queued or blocked song doesn't crowd out a later one.
                        if (n >= SAME_ARTIST) false else { byArtist[who] = n + 1; true }
                    }
                }
            }
            .take(batch)
            .map { it.value.song }
        // And two in a row is a playlist, not a stream.
        return Radio.apart(picked, seeds.first().artist)
    }

    /**
     * Songs like the seed: the server first, then online services, then the artist's
     * related songs on YouTube, and finally your own files.
     */
    fun related(s: Seed): List<Song> {
        // A YouTube song never asks the server.
        if (!s.id.startsWith("y")) {
            // Server results, when any, are returned as they are; the online sources and files are
            // then not asked.
            val near = Server.similar(s.id, s.title, s.artist)
            if (near.isNotEmpty()) return near
        }
        val online = online(s)
        if (online.isNotEmpty()) return online
        // Only a real artist is looked up by name.
        val realArtist = s.artist.isNotBlank() && s.artist != "unknown"
        // The first artist as written, compared case-insensitively with each search result's first
        // artist.
        val artist = s.artist.substringBefore(", ").trim()
        // Local.on keeps this lookup offline, just as it empties online().
        if (realArtist && !Local.on) {
            // runBlocking makes the suspending search block this thread; any failure or no
            // matching artist gives null and falls through.
            val tube = runCatching {
                runBlocking { YouTube.search(artist, all = true) }
                    ?.songs?.firstOrNull { it.artist.substringBefore(", ").trim().equals(artist, true) }
            }.getOrNull()
            if (tube != null) {
                // A null or empty related list also falls through to local files.
                val watch = YouTube.related(tube.id); if (watch != null && watch.isNotEmpty()) return watch }
            // no related songs: fall through to your own files
        }
        // The last resort never goes online.
        return yours(s)
    }

    /**
     * Similar songs from YouTube, Deezer, Last.fm and Spotify, asked at once and merged.
     * Falls back to current picks that share the artist's genres.
     */
    fun online(s: Seed): List<Song> {
        // The offline setting holds absolutely.
        if (Local.on) return emptyList()
        // The library entry, when found, supplies the file path, its length and whether it came
        // from YouTube.
        val seed = Library.songs.value.firstOrNull { it.id == s.id }
        var title = s.title
        var artist = s.artist.substringBefore(", ").trim()
        // Whether recognition by sound was already tried.
        var heard = false
        // No artist tag: try to recognize the sound itself first.
        if (artist.isBlank() || artist == "unknown") {
            // Recognition needs a local file; a YouTube entry or a seed missing from the library
            // goes straight to the file-name cleanup.
            val identified = if (seed != null && seed.path.isNotEmpty() && !seed.tube)
                runCatching { Recognize.of(seed) }.getOrNull() else null
            // Set even when recognition wasn't possible, so the second recognition attempt below
            // is skipped for untagged seeds.
            heard = true
            if (identified != null) {
                title = identified.title
                artist = identified.artist.substringBefore(" & ").substringBefore(", ").trim()
            } else {
                // A file name is not a title: clean it up before searching with it.
                val name = seed?.path?.let { File(it).nameWithoutExtension } ?: s.title
                // With no library entry, the seed's own title is cleaned instead of a file name.
                title = spoken(name)
                artist = ""
            }
        }
        // The length of a local file helps match it online.
        val seedMs = if (seed != null && !seed.tube) seed.duration else 0L
        // A track already on YouTube needs no search to be found on it.
        var tube = if (s.id.startsWith("y")) s.id else onlineLook(seedMs, title, artist)
        // A second chance only for tagged local files whose tags found nothing; recognition runs
        // at most once per call.
        if (tube == null && seed != null && seed.path.isNotEmpty() && !seed.tube && !heard) {
            // Not found by its tags: try what the sound says it is.
            runCatching { Recognize.of(seed) }.getOrNull()?.let { identified ->
                Log.d("similar: ${s.title} not found as tagged; heard as ${identified.artist} - ${identified.title}")
                title = identified.title
                artist = identified.artist.substringBefore(" & ").substringBefore(", ").trim()
                tube = onlineLook(seedMs, title, artist)
            }
        }
        // Still no artist: take the one YouTube knows for the match.
        if (artist.isBlank()) artist = tube?.let { YouTube.known(it)?.artist }?.substringBefore(", ") ?: artist
        // Four sources, asked at once.
        val pool = Executors.newFixedThreadPool(4)
        val tubeF = pool.submit(java.util.concurrent.Callable {
            tube?.let { YouTube.related(it) } ?: emptyList()
        })
        val deezerF = pool.submit(java.util.concurrent.Callable {
            if (artist.isNotBlank()) Similar.deezerRadio(artist) else emptyList()
        })
        val lastfmF = pool.submit(java.util.concurrent.Callable {
            // Similar artists from Last.fm, with their top tracks from Deezer.
            if (artist.isBlank()) emptyList() else Similar.artists(artist, LastFm.key, 8)
                .take(6).flatMap { (a, w) -> Similar.deezerTop(a, 2).map { it.copy(weight = w * it.weight) } }
        })
        // Each wait is bounded; a timeout or failure counts as an empty list, so a slow service
        // costs at most its timeout.
        val fromTube = runCatching { tubeF.get(20, java.util.concurrent.TimeUnit.SECONDS) }.getOrDefault(emptyList())
        val fromDeezer = runCatching { deezerF.get(20, java.util.concurrent.TimeUnit.SECONDS) }.getOrDefault(emptyList())
        // Spotify is asked only with a pass already in memory.
        val earF = pool.submit(java.util.concurrent.Callable {
            val tk = SpotifyHanded.pass.value ?: return@Callable emptyList()
            if (artist.isBlank()) emptyList() else SpotifyRadio.ear(artist, tk) ?: emptyList()
        })
        val fromLastfm = runCatching { lastfmF.get(25, java.util.concurrent.TimeUnit.SECONDS) }.getOrDefault(emptyList())
        val fromEar = runCatching { earF.get(25, java.util.concurrent.TimeUnit.SECONDS) }.getOrDefault(emptyList())
        // Interrupts any task still running; its result would be ignored anyway.
        pool.shutdownNow()

        // How many sources name each artist.
        val voices = mapOf(
            "t" to fromTube.map { onlineWho(it.artist) },
            "d" to fromDeezer.map { onlineWho(it.artist) },
            "l" to fromLastfm.map { onlineWho(it.artist) },
            "e" to fromEar.map { onlineWho(it.artist) }
        )
        val lifts = HashMap<String, Int>()
        // Each source counts once per artist however many tracks it names: an artist listed by
        // YouTube and Last.fm gets 2.
        voices.values.forEach { names -> names.toSet().forEach { lifts[it] = (lifts[it] ?: 0) + 1 } }
        val found = LinkedHashMap<String, OnlinePick>()
        // Merges nominations by title/artist key; weights add, and the first playable Song offered
        // is kept.
        fun nominate(title: String, a: String, weight: Double, song: Song?) {
            val k = key(title, a)
            val f = found.getOrPut(k) { OnlinePick(title, a, 0.0, song) }
            f.score += weight
            if (f.song == null) f.song = song
        }
        // YouTube's picks count by rank and already come as playable songs.
        fromTube.forEachIndexed { i, x -> nominate(x.title, x.artist, 1.0 - i.toDouble() / (fromTube.size + 1), x) }
        // The others arrive already weighted.
        fromDeezer.forEach { t -> nominate(t.title, t.artist, t.weight, null) }
        // Last.fm and Spotify weights are discounted by a tenth against Deezer's.
        fromLastfm.forEach { t -> nominate(t.title, t.artist, t.weight * 0.9, null) }
        fromEar.forEach { t -> nominate(t.title, t.artist, t.weight * 0.9, null) }
        // Each further source naming the artist adds 0.5, plus the Spotify lean.
        found.values.forEach { pick ->
            val who = onlineWho(pick.artist)
            // Example: an artist named by three sources gets 2 votes, adding 1.0; a single source
            // adds nothing.
            val votes = (lifts[who] ?: 1) - 1
            pick.score += 0.5 * votes + SpotifyRadio.lean(pick.artist)
        }
        val candidates = found.toList()
        // These reflect the seed after any recognition or YouTube lookup above, not as first
        // given.
        val me = onlineWho(artist)
        val mine = key(title, artist)
        val byArtist = HashMap<String, Int>()
        val picked = candidates
            .sortedByDescending { it.second.score }
            .filter { (k, f) ->
                val who = onlineWho(f.artist)
                when {
                    // Editions are dropped unless the seed's own title is one too.
                    odd(f.title) && !odd(title) -> false
                    k == mine -> false
                    else -> {
                        // One more by the seed's own artist, two by any other.
                        val cap = if (who == me) 1 else 2
                        val n = byArtist[who] ?: 0
                        // Only songs passing the edition and self checks count toward the cap; 14
                        // at most are then kept.
                        if (n >= cap) false else { byArtist[who] = n + 1; true }
                    }
                }
            }
            .take(14)
        // Picks without a playable song are looked up on YouTube; misses and failures are dropped.
        val mapped = picked.mapNotNull { (_, f) ->
            f.song ?: runCatching {
                YouTube.find(f.title, f.artist)
            }.getOrNull()
        }
        if (mapped.isNotEmpty()) return mapped
        // Nothing found: current picks, those sharing the artist's genres first.
        val playlists = Picks.songs.value.map { it.pick }
        // The seed artist's first three genre tags; with none, near stays empty and the fallback
        // is purely shuffled.
        val myTags = Genres.tags(artist)?.take(3).orEmpty()
        val near = playlists.filter { p -> myTags.isNotEmpty() && Genres.tags(p.artist)?.take(3)?.any { it in myTags } == true }
        // Genre matches come first, then the whole list shuffled; duplicates by artist and title
        // keep their first place.
        val other = (near + playlists.shuffled()).distinctBy { it.artist + it.title }
        // At most 12 lookups and 8 songs returned; failed lookups are skipped.
        return other.take(12).mapNotNull { p -> runCatching { YouTube.find(p.title, p.artist) }.getOrNull() }.take(8)
    }

    /** A file name as a song name: search needs words, not joins and track numbers. */
    private fun spoken(name: String): String =
        name.replace(Regex("[_\\-.]+"), " ")
            .replace(Regex("^\\s*\\d{1,3}\\s+"), "")
            .replace(Regex("\\((official|audio|video|lyrics?)[^)]*\\)", RegexOption.IGNORE_CASE), "")
            .trim()


    /**
     * Similarity among your own files: same artist, similar artists, shared genre tags,
     * matching tempo and the same folder, with a little randomness. Empty when there is
     * nothing local to pick from.
     */
    fun offline(s: Seed): List<Song> {
        // Only local files with a path, excluding the seed and anything Blocked hides.
        val lib = Library.songs.value.filter {
            !it.tube && !it.server && !it.station && !it.episode && it.path.isNotEmpty() && it.id != s.id && !Blocked.hides(it)
        }
        if (lib.isEmpty()) return emptyList()
        val seedSong = Library.songs.value.firstOrNull { it.id == s.id }
        val seedArtist = offlineWho(s.artist)
        val myTags = Genres.tags(s.artist)?.take(5).orEmpty().toSet()
        // Tempo comes only from stored measurements, and a zero bpm counts as unknown.
        val myTempo = Tempos.kept(s.id)?.takeIf { it.bpm > 0 }?.bpm
        val seedFolder = seedSong?.path?.let { File(it).parent }

        // Similar artists by name, when allowed online.
        val kin: Map<String, Double> = if (seedArtist.isEmpty() || seedArtist == "unknown" || Local.on) emptyMap()
        else runCatching { Similar.artists(s.artist.substringBefore(", "), LastFm.key, 50) }
            .getOrDefault(emptyList()).associate { offlineWho(it.first) to it.second }

        // Example: same artist (3.0), two shared tags (3.0) and the same folder (1.0) give 7.0
        // plus up to 0.5; a similar artist of weight 0.8 would add 2.0.
        val scored = lib.map { t ->
            var score = 0.0
            if (seedArtist.isNotEmpty() && seedArtist != "unknown" && offlineWho(t.artist) == seedArtist) score += 3.0
            // Kin keys use the same lowercased first artist as the track, so the lookup matches
            // across case.
            kin[offlineWho(t.artist)]?.let { score += 2.5 * it }
            // Shared genre tags.
            val tags = Genres.tags(t.artist)?.take(5).orEmpty()
            score += 1.5 * tags.count { it in myTags }
            // And how fast it is.
            val tempo = if (myTempo != null) Tempos.kept(t.id)?.takeIf { it.bpm > 0 }?.bpm else null
            if (myTempo != null && tempo != null && Tempos.fits(tempo, myTempo, 0.06)) score += 1.0
            if (seedFolder != null && t.path.isNotEmpty() && File(t.path).parent == seedFolder) score += 1.0
            // Noise below 0.5 reshuffles only songs whose other scores differ by less than 0.5.
            score += Math.random() * 0.5
            t to score
        }
        return scored.sortedByDescending { it.second }.map { it.first }.take(40)
    }

    /** Your own files: same artist, then same folder, each shuffled. */
    private fun yours(s: Seed): List<Song> {
        // Unlike offline(), the whole library is searched, with no filter on kind, path or
        // Blocked.
        val lib = Library.songs.value
        val seedSong = lib.firstOrNull { it.id == s.id }
        val artist = s.artist.lowercase().substringBefore(",").trim()
        val byArtist = if (artist.isEmpty() || artist == "unknown") emptyList()
            else lib.filter { it.id != s.id && it.artist.lowercase().substringBefore(",").trim() == artist }
        val folder = seedSong?.path?.takeIf { it.isNotEmpty() }?.let { File(it).parent }
        val byFolder = if (folder == null) emptyList()
            else lib.filter { it.id != s.id && it.path.isNotEmpty() && File(it.path).parent == folder }
        // Artist matches come before folder matches; a song in both appears once, at its artist
        // position.
        return (byArtist.shuffled() + byFolder.shuffled()).distinctBy { it.id }.take(30)
    }

    /** Keeps the same artist from arriving twice in a row where another can go between. */
    fun apart(songs: List<Song>, before: String): List<Song> {
        val left = songs.toMutableList()
        val out = ArrayList<Song>(songs.size)
        // Starting from the seed's artist makes the first pick differ from it too, when possible.
        var last = apartWho(before)
        while (left.isNotEmpty()) {
            // When no other artist is left, −1 becomes 0 and the artist repeats. Example: artists
            // A, A, B after A come out B, A, A.
            val i = left.indexOfFirst { apartWho(it.artist) != last }.coerceAtLeast(0)
            val next = left.removeAt(i)
            out += next
            last = apartWho(next.artist)
        }
        return out
    }

    /** Letters and digits of the title before any parenthesis, and of the first artist. */
    fun key(title: String, artist: String): String =
        title.lowercase().substringBefore(" (").filter { it.isLetterOrDigit() } + "/" +
        artist.lowercase().substringBefore(",").filter { it.isLetterOrDigit() }

    /**
     * Chooses which source found() asks for each seed: related(), online() or offline().
     */
    enum class Mode(val word: String) { BOTH("both"), ONLINE("youtube music"), OFFLINE("your files") }

    /** Lengths agree within 12% or 20 seconds, or one of them is unknown. */
    private fun onlineFits(seedMs: Long, x: Song) =
        seedMs <= 0 || x.duration <= 0 ||
            abs(x.duration - seedMs) <= maxOf(20_000L, seedMs * 12 / 100)

    /** A YouTube id for the song: the first find if its length fits, else a search matched by name and length. */
    private fun onlineLook(seedMs: Long, t: String, a: String): String? {
        // Example of the length check: a 240,000 ms seed accepts 211,200–268,800 ms, while a
        // 120,000 ms seed gets the 20-second floor.
        val found = YouTube.find(t, a)?.takeIf { onlineFits(seedMs, it) }
        if (found != null) return found.id
        // A failed search counts as no results.
        val looked = runCatching { kotlinx.coroutines.runBlocking { YouTube.search("$a $t".trim(), all = true) } }
            .getOrNull()?.songs.orEmpty()
        // With an artist, a result must match by name through Pipe.same and fit in length; without
        // one, the first result of known, fitting length wins.
        val pick = if (a.isNotBlank()) looked.firstOrNull { Pipe.same(it.title, it.artist, t, a) && onlineFits(seedMs, it) }
        else looked.firstOrNull { onlineFits(seedMs, it) && it.duration > 0 }
        return pick?.id
    }

    // The first credited artist, without a second one after " & ".
    private fun onlineWho(a: String) = a.lowercase().substringBefore(",").substringBefore(" & ").trim()
    /**
     * Unlike onlineWho, keeps a second artist joined by " & " as part of the name.
     */
    private fun offlineWho(a: String) = a.lowercase().substringBefore(",").trim()

    // The artist up to the first comma, "&" included.
    private fun apartWho(a: String) = a.lowercase().substringBefore(",").trim()

    /**
     * score starts at zero and grows as lists, taste and skips fold in.
     */
    private class Ranked(val song: Song, var score: Float)
    /**
     * song stays null until a source supplies a playable Song; such picks are later looked up with
     * YouTube.find.
     */
    private class OnlinePick(val title: String, val artist: String, var score: Double, var song: Song?)
}

// Extends Player to start or restart radio from one song.
// starts radio from a song in the given mode. if that song is already playing,
// drops everything queued after the current one and refills it as radio
fun Player.radioFrom(s: Song, mode: Radio.Mode = radioMode.value) {
    radioMode(mode)
    if (now.value?.song?.id != s.id) {
        startRadio(s)
        return
    }
    // Removing from the end keeps the lower indexes valid.
    for (i in queue.value.size - 1 downTo index() + 1) remove(i)
    radio(true)
}
