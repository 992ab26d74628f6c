/*
 * Wraps an artist's picture in a Song. In Compose it fetches the picture from artist info when
 * none is passed, and rebuilds the Song only when the name or photo changes.
 */
package app.ink.music

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import org.schabi.newpipe.extractor.ServiceList
import org.schabi.newpipe.extractor.channel.ChannelInfoItem
import org.schabi.newpipe.extractor.search.SearchInfo

// A Song standing for an artist's face or photo, so it can be shown like an album cover.
fun faceSong(name: String, face: String, photo: Boolean = false) = Song(
(if (photo) "yphoto:" else "yface:") + name, "", name, name, name,
(if (photo) "photo:" else "face:") + name, name, 0L, 1, 0, 0, art = face,
        )

// The face for an artist: the known photo if given, else the one from the artist's page.
@Composable fun rememberFace(name: String, known: String?): Song? {
        val page by produceState<ArtistInfo?>(null, name, known) {
            // It collects only when no photo is known, and null emissions are skipped so the last
            // info stays.
            if (known == null) Artists.of(name).collect { it?.let { i -> value = i } }
        }
        val photo = known ?: page?.photo
        return remember(name, photo) { photo?.let { faceSong(name, it, true) } }
    }

/*
 * Artist pages are fetched from YouTube Music, kept as one JSON file per artist, and served as a
 * flow that emits the kept copy first and reads again only when the file is over thirty minutes
 * old. Concurrent reads of the same page share one lazy Deferred held in a map until it completes.
 * A separate face cache maps lowercased names to image URLs in a single file; it is loaded once
 * under a lock and filled by channel searches limited to three at a time. Background warming runs
 * on a supervisor scope, so one failure does not stop the others.
 */
/**
 * Artist pages read from YouTube and kept on disk, and the faces that go with artist names.
 */
object Artists {
    /**
     * Holds every kept page and faces.json; writers create it with mkdirs before writing.
     */
    private val dir = File(Home.cache, "artists")

    /**
     * Each name in a credit, split on commas. Falls back to the whole string when nothing is left.
     */
    fun named(artists: String): List<String> =
        artists.split(", ").map { it.trim() }.filter { it.isNotEmpty() }.ifEmpty { listOf(artists) }

    /**
     * Whatever is kept comes first, and the page reads again once the kept file is half an hour
     * old. Null is emitted only when there was nothing kept and nothing could be read.
     */
    fun of(name: String, id: String = ""): Flow<ArtistInfo?> = flow {
        val key = key(name, id)
        val was = kept(key)
        if (was != null) emit(was)
        // Age comes from the file's modification time, which keep resets on every fresh read. A
        // file written 20 minutes ago ends the flow after one emission; at 40 minutes the page is
        // read again.
        if (was != null && System.currentTimeMillis() - File(dir, "$key.json").lastModified() < 30 * 60_000L) return@flow
        // A kept page's id is reused so the read skips the name search.
        val them = id.ifEmpty { was?.id ?: "" }
        val fresh = read(name, them, key)
        // When the read fails after a kept copy was emitted, nothing more is emitted and
        // collectors keep the older page.
        if (fresh != null) emit(fresh) else if (was == null) emit(null)
    }.flowOn(Dispatchers.IO)

    /**
     * Reads the page ahead of time when nothing is kept for it yet.
     */
    fun warm(name: String, id: String) {
        // Only the disk is checked here; a read already in flight is joined through the reads map
        // rather than started twice.
        scope.launch { if (kept(key(name, id)) == null) read(name, id, key(name, id)) }
    }

    /**
     * Readings in flight, by key, so that asking for the same page twice at once reads it once.
     */
    private val reads = ConcurrentHashMap<String, Deferred<ArtistInfo?>>()
    /**
     * With SupervisorJob, one failed child leaves the scope alive, so later warm calls still run.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private suspend fun read(name: String, id: String, key: String): ArtistInfo? {
        // When Local.on is set, nothing is fetched; callers get only what is kept.
        if (Local.on) return null
        // computeIfAbsent makes one lazy Deferred per key atomically, so a second caller gets the
        // same instance.
        val done = reads.computeIfAbsent(key) {
            scope.async(start = CoroutineStart.LAZY) { fetch(name, id)?.also { keep(key, it) } }
        }
        // The two-argument remove drops the entry only while it still maps to this Deferred, so a
        // newer read under the same key is never removed. Every caller adds a handler, and the
        // extra ones do nothing.
        done.invokeOnCompletion { reads.remove(key, done) }
        // Starting an already started Deferred does nothing, so every caller can call this safely.
        done.start()
        return done.await()
    }

    /**
     * An id takes precedence over the name. With no id, "AC/DC" becomes "ac_dc".
     */
    private fun key(name: String, id: String) = id.ifEmpty { name.lowercase() }.replace(Regex("[^A-Za-z0-9_-]"), "_")

    private fun fetch(name: String, id: String): ArtistInfo? = runCatching {
        // A search hit counts only if its name matches ignoring case; otherwise the library's
        // records are tried.
        val them = id.ifEmpty { find(name)?.takeIf { it.name.equals(name, ignoreCase = true) }?.id.orEmpty() }
        val page = them.ifEmpty { byRecord(name) ?: "" }
        // This returns from fetch itself, so an unfound page is null without being logged as a
        // failure.
        if (page.isEmpty()) return null
        // The page's about text is replaced by Bio.find only when Bio.scant says it is thin, and
        // is kept when find gives null. Featured ids lose a leading "VL", so "VLPL1" becomes
        // list=PL1.
        val a = InnerTube().artist(page)
        val who = a.name.ifEmpty { name }
        ArtistInfo(
            page, who, a.photo, if (Bio.scant(a.about)) Bio.find(who, LastFm.key) ?: a.about else a.about,
            a.audience, a.top.map { YouTube.song(it) },
            a.albums.map { recordOf(who, it) }, a.singles.map { recordOf(who, it) },
            a.like.map { TubeArtist(it.title, it.art, it.id) },
            a.featured.map { TubeAlbum("https://music.youtube.com/playlist?list=${it.id.removePrefix("VL")}", it.title, "youtube music", it.art) },
        )
    }.onFailure { Log.d("artist $name: $it") }.getOrNull()

    /** Finds the page through one of their records in the library */
    private fun byRecord(name: String): String? = Library.albums.value
        .filter { it.artist.equals(name, ignoreCase = true) }.take(2)
        .firstNotNullOfOrNull { InnerTube().artistByRecord(it.title, name) }
        ?.also { Log.d("artist $name: found through a record of theirs") }

    /** The first channel YouTube finds under a name, or null when there is none */
    fun find(name: String): TubeArtist? = runCatching {
        Pipe.init()
        val hit = SearchInfo.getInfo(
            ServiceList.YouTube, ServiceList.YouTube.searchQHFactory.fromQuery(name, listOf("music_artists"), ""),
        ).relatedItems.filterIsInstance<ChannelInfoItem>().firstOrNull() ?: return null
        // The channel id is cut from the URL, so ".../channel/UCab" gives "UCab". A URL without
        // that segment gives an empty id.
        TubeArtist(hit.name, Pipe.best(hit.thumbnails), Regex("/channel/(UC[A-Za-z0-9_-]+)").find(hit.url)?.groupValues?.get(1).orEmpty())
    }.getOrNull()

    /**
     * A missing file, bad JSON or missing required key gives null, so a damaged file counts as
     * nothing kept. Each song is handed to YouTube.remember as it is read.
     */
    private fun kept(key: String): ArtistInfo? = runCatching {
        val o = JSONObject(File(dir, "$key.json").readText())
        // "featured" is optional, so files written without it still load.
        ArtistInfo(
            o.getString("id"), o.getString("name"), o.optString("photo").ifEmpty { null },
            o.optString("about"), o.optString("audience"),
            o.getJSONArray("top").let { t -> (0 until t.length()).map { songOf(t.getJSONObject(it)).also(YouTube::remember) } },
            albumsOf(o, "albums"), albumsOf(o, "singles"),
            o.getJSONArray("like").let { l ->
                (0 until l.length()).map { l.getJSONObject(it) }
                    .map { TubeArtist(it.getString("name"), it.optString("face").ifEmpty { null }, it.optString("id")) }
            },
            featured = if (o.has("featured")) albumsOf(o, "featured") else emptyList(),
        )
    }.getOrNull()

    /**
     * Null photo, face and art are written as empty strings, which kept and albumsOf turn back
     * into null. Errors are swallowed.
     */
    private fun keep(key: String, a: ArtistInfo) = runCatching {
        dir.mkdirs()
        Home.write(File(dir, "$key.json"), JSONObject().put("id", a.id).put("name", a.name)
            .put("photo", a.photo ?: "").put("about", a.about).put("audience", a.audience)
            .put("top", JSONArray(a.top.map { json(it) })).put("albums", albumsJson(a.albums))
            .put("singles", albumsJson(a.singles))
            .put("like", JSONArray(a.like.map { JSONObject().put("name", it.name).put("face", it.face ?: "").put("id", it.id) }))
            .put("featured", albumsJson(a.featured)).toString())
    }

    /**
     * Faces by lowercased name, kept on disk in one file. An empty face records that a search
     * was made and gave none.
     */
    private val faces = ConcurrentHashMap<String, String>()
    /**
     * Volatile, so the unlocked checks in loadFaces and faceKnown see the flag set inside the
     * lock.
     */
    @Volatile
    private var facesRead = false
    private val facesAsked = Semaphore(3)

    private fun loadFaces() {
        if (facesRead) return
        synchronized(faces) {
            // The check is repeated under the lock, so only one thread reads the file.
            if (facesRead) return
            runCatching {
                val o = JSONObject(File(dir, "faces.json").readText())
                o.keys().forEach { faces[it] = o.getString(it) }
            }
            // Set even when reading fails, so a missing or broken file is not read again.
            facesRead = true
        }
    }

    /** Writes every face known so far to disk. */
    private fun keepFaces() =
        runCatching { dir.mkdirs(); Home.write(File(dir, "faces.json"), JSONObject(faces as Map<*, *>).toString()) }

    /** What is known, without asking anyone. An empty face reads as null. */
    fun faceKnown(name: String): String? {
        // Does not load the file, so this is null until face or warmFaces has run once.
        if (!facesRead) return null
        return faces[name.lowercase()]?.ifEmpty { null }
    }

    /**
     * A face for a name. YouTube is searched only when nothing is known for the name yet, and by
     * at most three callers at a time; otherwise the photo of a kept page stands in.
     */
    suspend fun face(name: String, ask: Boolean = true): String? = withContext(Dispatchers.IO) {
        loadFaces()
        val k = name.lowercase()
        val known = faces[k]
        // A non-empty known face is used as is. An empty one means a search found nothing, so no
        // new search is made and the kept photo is tried. Only an unknown name, with ask set and
        // Local.on off, triggers a search.
        val square = known?.ifEmpty { null } ?: if (known == null && ask && !Local.on) {
            facesAsked.acquire()
            try {
                val found = find(name)
                val url = found?.takeIf { it.name.equals(name, ignoreCase = true) }?.face
                // any answer to a search is kept, an empty one too
                if (found != null) {
                    // A hit under a different name is recorded as empty. A failed search returns
                    // null from find, so nothing is recorded and the next call searches again.
                    faces[k] = url ?: ""
                    keepFaces()
                }
                url
            } finally {
                facesAsked.release()
            }
        } else null
        // The fallback looks up the name-only key, so pages kept under a channel id are not found
        // here.
        square ?: kept(key(name, ""))?.photo
    }

    /**
     * Looks up faces, one name after another, for the names that have none known yet.
     */
    fun warmFaces(names: List<String>) {
        scope.launch {
            loadFaces()
            // Names are handled one after another, and each face call still waits for a search
            // permit.
            names.forEach { if (faces[it.lowercase()] == null) face(it) }
        }
    }

    /** A quote pulled out of a bio, as [Bio] picks it. */
    fun pullQuote(about: String) = Bio.pullQuote(about)

    /** year and kind read off the subtitle */
    private fun recordOf(who: String, it: InnerTube.Item) = TubeAlbum(
        "https://music.youtube.com/browse/${it.id}", it.title, who, it.art,
        Regex("\\b(19|20)\\d{2}\\b").findAll(it.subtitle).lastOrNull()?.value?.toInt() ?: 0,
        it.subtitle.substringBefore(" • ").trim().lowercase().takeIf { k -> k == "single" || k == "ep" } ?: "",
    )

    private fun albumsOf(o: JSONObject, k: String): List<TubeAlbum> = o.getJSONArray(k).let { a ->
        (0 until a.length()).map { a.getJSONObject(it) }.map {
            // A missing year reads as 0 and a missing kind as empty.
            TubeAlbum(it.getString("url"), it.getString("title"), it.getString("artist"), it.optString("art").ifEmpty { null }, it.optInt("year"), it.optString("kind"))
        }
    }

    /**
     * Mirrors albumsOf field for field.
     */
    private fun albumsJson(l: List<TubeAlbum>) = JSONArray(l.map { JSONObject().put("url", it.url).put("title", it.title).put("artist", it.artist).put("art", it.art ?: "").put("year", it.year).put("kind", it.kind) })
}
