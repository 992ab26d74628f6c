/*
 * Turns a Song into JSON and back so it can round-trip through stored files. songOf throws
 * JSONException when any field from id through year is absent. A null art is written as an empty
 * string, which songOf turns back into null.
 *
 * Keeps the music library: it finds audio files under the chosen folders, reads their tags, and
 * publishes songs and albums as state flows. A scan first shows the stored library, then walks the
 * folders, and reuses a stored song whenever its file's modified time is unchanged. Tags come from
 * jaudiotagger, or from Tags when that fails. Local and server songs are merged in one place,
 * publish, which rebuilds the id map, the song list and the album list together. Changing folders
 * saves the list, bumps folderAt and forces a fresh scan.
 */
package app.ink.music

import java.io.File
import java.security.MessageDigest
import java.util.logging.Level
import java.util.logging.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.jaudiotagger.audio.AudioFileIO
import org.jaudiotagger.tag.FieldKey
import org.jaudiotagger.tag.Tag
import kotlin.io.walkTopDown
import org.json.JSONObject

// song to and from json; optional fields fall back to defaults when missing.
fun Song.json(): JSONObject = JSONObject().put("id", id).put("path", path).put("title", title)
    .put("artist", artist).put("album", album).put("albumId", albumId).put("albumArtist", albumArtist)
    .put("duration", duration).put("disc", disc).put("track", track).put("year", year).put("bits", bits)
    .put("rate", rate).put("format", format).put("modified", modified).put("art", art ?: "")
fun songOf(o: JSONObject) = Song(o.getString("id"), o.getString("path"), o.getString("title"), o.getString("artist"),
    o.getString("album"), o.getString("albumId"), o.getString("albumArtist"), o.getLong("duration"),
    o.getInt("disc"), o.getInt("track"), o.getInt("year"), o.optInt("bits"), o.optInt("rate"),
    o.optString("format"), o.optLong("modified"), o.optString("art").ifEmpty { null })
@JvmName("songJson") fun json(s: Song): JSONObject = s.json()

object Library {

    private val _songs = MutableStateFlow<List<Song>>(emptyList())
    val songs: StateFlow<List<Song>> = _songs
    private val _albums = MutableStateFlow<List<Album>>(emptyList())
    val albums: StateFlow<List<Album>> = _albums
    /**
     * Becomes true once either the stored library or a finished scan has been put in place.
     */
    val read = MutableStateFlow(false)

    /**
     * Replaced whole on each publish, so song() can read it without taking the lock.
     */
    @Volatile private var byId: Map<String, Song> = emptyMap()
    private var local = emptyList<Song>()
    private var remote = emptyList<Song>()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val kept = File(Home.dir, "library.json")

    private val sounds = setOf(
        "mp3", "flac", "m4a", "aac", "ogg", "oga", "opus",
        "wav", "aif", "aiff", "wv", "ape", "alac",
    )

    private val chosen = File(Home.dir, "folder")
    val folderAt = MutableStateFlow(0)

    /**
     * The ink.folder property overrides everything. Otherwise the saved lines are trimmed, blanks
     * are dropped and duplicates removed. An unreadable or empty file falls back to ~/Music, so
     * the list is never empty.
     */
    val folders: List<File> get() {
        System.getProperty("ink.folder")?.let { return listOf(File(it)) }
        val saved = runCatching {
            readLines(chosen).map { it.trim() }.filter { it.isNotEmpty() }
                .distinct().map(::File)
        }.getOrNull()?.takeIf { it.isNotEmpty() }
        return saved ?: listOf(File(System.getProperty("user.home") + "/Music"))
    }

    val folder: File get() = folders.first()

    /**
     * A failed write is ignored. The fresh scan cancels any running scan and skips the stored
     * library.
     */
    private fun keep(list: List<File>) {
        runCatching { Home.write(chosen, list.joinToString("\n") { it.path }) }
        folderAt.value++       // tells watchers the folders changed
        scan(fresh = true)
    }

    fun choose(f: File) = keep(listOf(f))

    fun add(f: File) {
        // Folders are matched by exact path string.
        if (folders.any { f.path == it.path }) return
        keep(folders + f)
    }

    fun remove(f: File) {
        if (folders.size <= 1) return           // never leave you nowhere
        keep(folders.filter { it.path != f.path })
    }

    // A folder's path as it is shown: home becomes "~", all in lower case.
    fun said(f: File): String = f.path
        .replaceFirst(System.getProperty("user.home"), "~")
        .lowercase()

    val said: String get() = folders.joinToString(", ") { said(it) }

    /**
     * Local and server songs are looked up first; other ids are handed on by their first letter.
     */
    fun song(id: String): Song? = byId[id]
        ?: when {
        id.startsWith("y") -> YouTube.known(id)
        id.startsWith("s") -> Stations.known(id)
        id.startsWith("e") -> Pods.song(id)
        else -> null
    }

    // Called at launch: the stored library appears at once, the real
    // folder is read behind it.
    fun start() = scan()

    // Within a minute of the last scan whatever is already loaded simply
    // stands; a longer absence re-reads quietly in the background.
    private var scanning: Job? = null
    private var scannedAt = 0L

    /**
     * Rescans only when more than 60,000 ms have passed since the last scan began.
     */
    fun freshen() {
        if (System.currentTimeMillis() - scannedAt > 60_000) scan()
    }

    // Re-reading the folder keeps what the library knows: tags are cached
    // in the stored library, and a song whose file is unchanged keeps its
    // tags with no read at all.
    fun scan(fresh: Boolean = false) {
        // A scan already running is left alone unless fresh is asked, which cancels it and starts
        // over.
        if (scanning?.isActive == true && !fresh) return
        scanning?.cancel()
        scannedAt = System.currentTimeMillis()
        scanning = scope.launch {
            // If the stored file is missing or unreadable, this is an empty list.
            val before = if (fresh) emptyList() else runCatching {
                val a = JSONArray(readText(kept))
                (0 until a.length()).map { songOf(a.getJSONObject(it)) }
            }.getOrDefault(emptyList())
            // First the stored library, so a relaunch has something to show
            // at once; then the real folder, behind it.
            if (before.isNotEmpty() && local.isEmpty()) { putLocal(before); read.value = true }
            // Songs are keyed by path. A file with modified time 1700 whose stored song also says
            // 1700 keeps that song; any other value re-reads its tags.
            val known = (before + local).associateBy { it.path }
            // The walk takes only the listed extensions and skips "._" files. distinctBy keeps a
            // file that sits under two listed folders from appearing twice.
            val now = folders.asSequence().flatMap { it.walkTopDown() }
                .filter { ensureActive(); it.isFile && it.extension.lowercase() in sounds && !it.name.startsWith("._") }
                .distinctBy { it.absolutePath }
                .map { f -> known[f.path]?.takeIf { it.modified == f.lastModified() } ?: tags(f) }
                .toList()
            ensureActive()
            putLocal(now)
            read.value = true
            // The stored library is rewritten only when the result differs from what was read from
            // it.
            if (now != before) runCatching {
                val a = JSONArray()
                now.forEach { a.put(json(it)) }
                Home.write(kept, a.toString())
            }
        }
    }

    /**
     * Unlike scan, this reuses a loaded song by path without comparing modified times.
     */
    fun read(files: List<File>): List<Song> {
        val known = local.associateBy { it.path }
        return files.filter { it.extension.lowercase() in sounds && !it.name.startsWith("._") }
            .map { f -> known[f.path] ?: tags(f) }
    }

    // Held so the silenced logger, and its level, stays alive.
    private val quiet = Logger.getLogger("org.jaudiotagger")
        .apply { level = Level.OFF }

    /**
     * For album "Abbey Road" by "The Beatles", the album id is "la" plus the hash of
     * "abbeyroad/thebeatles". A blank album gets "lf" plus the path hash, so it groups with no
     * other file. Disc "0/2" becomes 1, track "3/12" becomes 3, and year "2019-05-01" becomes
     * 2019.
     */
    internal fun tags(f: File) = try {
        val a = AudioFileIO.read(f)
        val t = a.tag
        val artist = said(tagOf(t, FieldKey.ARTIST))
        val album = record(tagOf(t, FieldKey.ALBUM))
        val album_artist = said(tagOf(t, FieldKey.ALBUM_ARTIST)).takeIf { it != "unknown" }
            ?: artist.substringBefore(", ")
        val h = a.audioHeader
        Song(
            "l" + f.path.hash(), f.path,
            tagOf(t, FieldKey.TITLE).ifEmpty { f.nameWithoutExtension }, artist,
            album,
            if (album.isBlank()) "lf" + f.path.hash()
            else "la" + (album.plain() + "/" + album_artist.plain()).hash(),
            album_artist,
            (h.preciseTrackLength * 1000).toLong(),
            tagOf(t, FieldKey.DISC_NO).substringBefore('/').trim().toIntOrNull()
                ?.coerceAtLeast(1) ?: 1,
            tagOf(t, FieldKey.TRACK).substringBefore('/').trim().toIntOrNull() ?: 0,
            Regex("\\d{4}").find(tagOf(t, FieldKey.YEAR))?.value?.toInt() ?: 0,
            h.bitsPerSample, h.sampleRateAsNumber,
            f.extension.lowercase().let { if (it == "m4a" && h.isLossless) "alac" else it },
            f.lastModified(),
        )
    } catch (_: Exception) {
        // Any exception from the tag library falls through to the hand reader.
        byHand(f)
    }

    // Used when the tag library cannot read a file: the tags are read
    // aside, and a file with no readable tags at all still becomes a song
    // called by its file name, in no album.
    private fun byHand(f: File): Song {
        // When r is null, every field takes its default: no tags, zero duration, disc 1.
        val r = Tags.read(f)
        val artist = said(r?.of("ARTIST") ?: "")
        val album = record(r?.of("ALBUM") ?: "")
        val albumArtist = said(r?.of("ALBUMARTIST", "ALBUM ARTIST", "ALBUM_ARTIST") ?: "")
            .takeIf { it != "unknown" } ?: artist.substringBefore(", ")
        return Song(
            "l" + f.path.hash(), f.path,
            r?.of("TITLE")?.takeIf { it.isNotEmpty() } ?: f.nameWithoutExtension, artist,
            album,
            if (album.isBlank()) "lf" + f.path.hash()
            else "la" + (album.plain() + "/" + albumArtist.plain()).hash(),
            albumArtist,
            r?.durationMs ?: 0L,
            r?.of("DISCNUMBER")?.substringBefore('/')?.trim()?.toIntOrNull()
                ?.coerceAtLeast(1) ?: 1,
            r?.of("TRACKNUMBER")?.substringBefore('/')?.trim()?.toIntOrNull() ?: 0,
            Regex("\\d{4}").find(r?.of("DATE", "YEAR", "ORIGINALDATE") ?: "")
                ?.value?.toInt() ?: 0,
            r?.bits ?: 0, r?.rate ?: 0,
            f.extension.lowercase(),
            f.lastModified(),
        )
    }

    /**
     * Synchronized so that one list changing and publish cannot interleave with the other.
     */
    @Synchronized internal fun putLocal(songs: List<Song>) { local = songs; publish() }
    @Synchronized fun putServer(songs: List<Song>) { remote = songs; publish() }

    /**
     * Only songs with an album are grouped, by albumId. Each album's artist is its most frequent
     * albumArtist, its year the latest, and its tracks run by disc, track, then title.
     */
    private fun publish() {
        val all = local + remote
        val bunched = all.filter { it.album.isNotEmpty() }.groupBy { it.albumId }.map { (id, t) ->
            Album(id, t.first().album, t.groupingBy { it.albumArtist }
                .eachCount().maxByOrNull { it.value }!!.key,
                t.maxOf { it.year },
                t.sortedWith(compareBy({ it.disc }, { it.track }, { it.title.lowercase() }))
            )
        }.sortedWith(compareBy({ sortName(it.artist) }, { it.year }, { it.title.lowercase() }))
        byId = all.associateBy { it.id }
        _songs.value = all.sortedBy { sortName(it.title) }
        _albums.value = bunched
    }

    /**
     * The first 8 bytes of the SHA-1 digest, as 16 hex characters.
     */
    private fun String.hash(): String =
        MessageDigest.getInstance("SHA-1").digest(toByteArray())
            .take(8).joinToString("") { "%02x".format(it) }
    private fun String.plain() = lowercase().filter { it.isLetterOrDigit() }
    /**
     * "[Unknown Album]" trims to "unknown album" and so becomes "".
     */
    private fun record(album: String): String {
        // Placeholder captions in the album field name no album, so they
        // read as none.
        val a = album.trim()
        return if (a.lowercase().trim('[', ']', '<', '>', '(', ')', ' ') in setOf(
                "unknown album", "unknown", "untitled", "no album", "album", "unknown title"))
            "" else a
    }

    /**
     * "A; B" becomes "A, B", and an empty or all-separator value becomes "unknown".
     */
    private fun said(s: String) =
        s.split(';', '\u0000').map { it.trim() }.filter { it.isNotEmpty() }
            .joinToString(", ").ifEmpty { "unknown" }

    /**
     * "The A Team" becomes "team", since "the " and then "a " are removed in turn.
     */
    fun sortName(s: String) = s.lowercase().removePrefix("the ").removePrefix("a ").trim()

    /**
     * A null tag, a missing field or a throwing read all give "".
     */
    private fun tagOf(t: Tag?, k: FieldKey) = runCatching { t?.getFirst(k) }.getOrNull()?.trim() ?: ""
}
