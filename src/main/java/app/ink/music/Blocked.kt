/*
 * Keeps a saved block list of artists and songs and answers whether a credit or song should be
 * hidden. Every change goes through set, which rebuilds cached lowercase lookup sets, publishes
 * the new list on kept, writes it as JSON and then calls Listened.read and Fresh.build. The list
 * is read from the file once, when the object first loads, and a missing or unreadable file gives
 * an empty list.
 */
package app.ink.music

import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import org.json.JSONArray
import org.json.JSONObject
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember

object Blocked {
    private val file get() = File(Home.dir, "blocked.json")

    data class Song(val id: String, val title: String, val artist: String)

    // what the user never wants to see again
    data class Kept(
        val artists: List<String> = emptyList(),
        val songs: List<Song> = emptyList()
    )

    private val _kept = MutableStateFlow(read())
    val kept: StateFlow<Kept> = _kept

    // what parts a credit: a comma, an ampersand, " x ", a featuring or a with
    private val credits = Regex(",|&| x | feat\\.? | ft\\.? | featuring | with ", RegexOption.IGNORE_CASE)

    // splits a credit into each of its artists
    private fun whoAll(artist: String): List<String> =
        artist.lowercase().split(credits).map { it.trim() }.filter { it.isNotEmpty() }

    // lowercased artist names as lookup keys
    private fun keysOf(k: Kept): HashSet<String> =
        k.artists.map { it.lowercase().trim() }.toHashSet()

    /**
     * Each song adds both its id and its Radio.key of title and artist, with empty keys dropped,
     * so a song blocked by id is still hidden where it shows up without an id.
     */
    private fun songKeysOf(k: Kept): HashSet<String> =
        k.songs.flatMap { listOf(it.id, Radio.key(it.title, it.artist)) }
            .filter { it.isNotEmpty() }.toHashSet()

    /**
     * These caches are what hides and artist read; they match kept only because set replaces both
     * before publishing.
     */
    private var artistKeys = keysOf(_kept.value)
    private var songKeys = songKeysOf(_kept.value)

    // true if any artist of the credit is blocked
    fun artist(name: String): Boolean =
        artistKeys.isNotEmpty() && whoAll(name).any { it in artistKeys }

    // true if the artist or the song itself is blocked
    fun hides(title: String, artist: String, id: String = ""): Boolean =
        this.artist(artist) || (songKeys.isNotEmpty() &&
            ((id.isNotEmpty() && id in songKeys) || Radio.key(title, artist) in songKeys))

    fun hides(s: app.ink.music.Song): Boolean = hides(s.title, s.artist, s.id)

    fun blockArtist(name: String) {
        // only the first credited artist, split off as whoAll splits a credit
        val who = name.split(credits).first().trim()
        // A name such as ", X" leaves nothing before the comma and is ignored.
        if (who.isEmpty()) return
        // Duplicates are compared by lowercase and the first entry wins, so blocking "ABC" when
        // "abc" is stored keeps "abc".
        val k = _kept.value
        set(k.copy(artists = (k.artists + who).distinctBy { it.lowercase() }))
    }

    fun blockSong(s: app.ink.music.Song) {
        val k = _kept.value
        set(k.copy(songs = (k.songs + Song(s.id, s.title, s.artist)).distinctBy { it.key }))
    }

    /**
     * The name is matched case-insensitively against whole stored entries and is not split into
     * its credits.
     */
    fun unblockArtist(name: String) {
        val k = _kept.value
        set(k.copy(artists = k.artists.filterNot { it.equals(name, true) }))
    }

    fun unblockSong(s: Song) {
        val k = _kept.value
        set(k.copy(songs = k.songs.filterNot { it.key == s.key }))
    }

    /**
     * The id is used when present; otherwise the Radio.key of title and artist is used.
     */
    private val Song.key: String get() = if (id.isEmpty()) Radio.key(title, artist) else id

    // -- text for the block manager
    // one artist per line
    fun artistsText(): String = _kept.value.artists.joinToString("\n")

    // one song per line as Artist - Title
    fun songsText(): String = _kept.value.songs
        .joinToString("\n") { "${it.artist} - ${it.title}" }

    fun artistsFrom(text: String) {
        val k = _kept.value
        // The typed list replaces the stored one outright, with blank lines dropped and case-only
        // repeats reduced to the first.
        val names = text.lines().map { it.trim() }.filter { it.isNotEmpty() }
            .distinctBy { it.lowercase() }
        set(k.copy(artists = names))
    }

    // parses Artist - Title lines. skip invalid lines
    fun songsFrom(text: String) {
        // known lines keep their existing song, id included
        val had = _kept.value.songs.associateBy { ("${it.artist} - ${it.title}").lowercase() }
        val songs = text.lines().map { it.trim() }.filter { it.isNotEmpty() }
            .mapNotNull { l ->
                had[l.lowercase()] ?: l.split(" - ", limit = 2).let {
                    // "A - B - C" splits once into artist "A" and title "B - C"; new songs get an
                    // empty id, so they are keyed by title and artist.
                    if (it.size == 2 && it.all { p -> p.isNotBlank() }) Song("", it[1].trim(), it[0].trim())
                    else null
                }
            }
            .distinctBy { it.key }
        set(_kept.value.copy(songs = songs))
    }

    /**
     * The key sets are updated before the flow, so a collector that calls hides already sees the
     * new list.
     */
    private fun set(k: Kept) {
        artistKeys = keysOf(k)
        songKeys = songKeysOf(k)
        _kept.value = k
        // A failed write is swallowed, and the in-memory list still changes.
        runCatching {
            Keep.write(
                file,
                JSONObject()
                    .put("artists", JSONArray(k.artists))
                    .put("songs", JSONArray(k.songs.map {
                        JSONObject().put("id", it.id).put("title", it.title).put("artist", it.artist)
                    }))
                    .toString()
            )
        }
        Listened.read()
        Fresh.build()
    }

    /**
     * Any parse error yields an empty list; missing song fields come back as empty strings.
     */
    private fun read(): Kept = runCatching {
        val o = JSONObject(file.readText())
        val a = o.optJSONArray("artists") ?: JSONArray()
        val s = o.optJSONArray("songs") ?: JSONArray()
        Kept(
            (0 until a.length()).map { a.getString(it) },
            (0 until s.length()).map { s.getJSONObject(it) }.map { j ->
                Song(j.optString("id"), j.optString("title"), j.optString("artist"))
            }
        )
    }.getOrElse { Kept() }
}

@Composable
fun <T> StateFlow<List<T>>.shown(said: (T) -> Pair<String, String>): List<T> {
    val all by collectAsState()
    val kept by Blocked.kept.collectAsState()
    return remember(all, kept) {
        if (kept.artists.isEmpty() && kept.songs.isEmpty()) all
        else all.filterNot { t -> val (song, artist) = said(t); Blocked.hides(song, artist) }
    }
}

@Composable
fun <T> List<T>.unblocked(said: (T) -> Pair<String, String>): List<T> {
    val kept by Blocked.kept.collectAsState()
    return remember(this, kept) {
        if (kept.artists.isEmpty() && kept.songs.isEmpty()) this
        else filterNot { t -> val (song, artist) = said(t); Blocked.hides(song, artist) }
    }
}

@Composable
fun shownSongs(songs: List<Song>): List<Song> {
    val kept by Blocked.kept.collectAsState()
    return remember(songs, kept) {
        if (kept.artists.isEmpty() && kept.songs.isEmpty()) songs
        else songs.filterNot { Blocked.hides(it) }
    }
}
