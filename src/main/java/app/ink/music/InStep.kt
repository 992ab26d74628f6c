/*
 * Link records live in the links flow: they are read from in-step.json once, when the object is
 * first used, and save writes the whole list back after every change. link and linkExisting record
 * a Spotify source with its current songs as known, and unlink removes one. catchUp fetches each
 * due source and matches its unknown songs through Import.match. It adds them to the target by
 * where, then folds the seen keys into known. A link is identified by where and target together,
 * never by the Spotify id.
 */
package app.ink.music

import java.io.File
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

// Keeps a playlist or album of your own (here, on the server, or on YouTube) in step with a
// Spotify playlist or album: once a day, the songs that are new on the Spotify side are found and
// put into the linked one.

object InStep {
    /**
     * Two links count as the same when where and target match; several links may follow the same
     * Spotify id.
     */
    data class Link(
        val spotify: String,   // the Spotify playlist or album id
        val name: String,
        val where: String,     // "here", "youtube", or otherwise the server: where the linked one is
        val target: String,    // the id of that one there
        val known: Set<String>,// keys of the songs already seen on Spotify; the rest is new
        val at: Long           // when it was last looked at
    )

    val links = MutableStateFlow<List<Link>>(emptyList())
    private const val DAY = 24L * 60 * 60 * 1000

    private val file get() = File(Home.dir, "in-step.json")
    private val running = AtomicBoolean(false)   // one catch-up at a time

    init {
        // The file is missing until something is linked; any failure to read leaves the list empty.
        links.value = runCatching {
            val a = JSONArray(file.readText())
            List(a.length()) { i ->
                val o = a.getJSONObject(i)
                // known is stored as a plain array of keys. A missing name reads as empty and a
                // missing at as 0, which makes that link due at the next catch-up.
                val k = o.getJSONArray("known")
                Link(o.getString("spotify"), o.optString("name"), o.getString("where"),
                    o.getString("target"), List(k.length()) { k.getString(it) }.toSet(),
                    o.optLong("at"))
            }
        }.getOrDefault(emptyList())
    }

    // A failed write is returned, not thrown; the callers ignore it.
    private fun save() =
        runCatching {
            // The whole list is written each time, replacing the file's content.
            file.writeText(JSONArray(links.value.map {
                JSONObject().put("spotify", it.spotify).put("name", it.name)
                    .put("where", it.where).put("target", it.target)
                    .put("known", JSONArray(it.known.toList())).put("at", it.at)
            }).toString())
        }

    // The key for one song: its first artist and its title, folded by Search.fold.
    fun key(title: String, artist: String): String =
        Search.fold(artist.substringBefore(", ") + " / " + title)

    // Tie a Spotify playlist or album to one of yours; the songs it has now count as known, the rest
    // is what a catch-up will find as new.
    fun link(spotify: String, name: String, where: String, target: String,
             songs: List<SpotifyLibrary.Said>) {
        // Any older link on the same target is dropped before the new one is added. Linking a
        // target again therefore replaces its Spotify source and starts known afresh.
        links.update { all -> all.filter { !(it.where == where && it.target == target) } +
            Link(spotify, name, where, target, songs.map { key(it.title, it.artist) }.toSet(),
                System.currentTimeMillis()) }
        save()
    }

    // Drop the tie to one of yours.
    fun unlink(where: String, target: String) {
        links.update { all -> all.filter { !(it.where == where && it.target == target) } }
        save()
    }

    // The Spotify playlist of your own with the same name, ignoring case and surrounding spaces.
    suspend fun sameNamed(name: String): SpotifyLibrary.Theirs? = withContext(Dispatchers.IO) {
        val pass = SpotifyHanded.pass.value ?: return@withContext null
        // A failed fetch gives null, just as no match does. When several playlists share the name,
        // the first in the returned list wins.
        runCatching { SpotifyLibrary.playlists(pass) }.getOrNull()?.firstOrNull {
            it.name.trim().equals(name.trim(), ignoreCase = true)
        }
    }

    // Tie an existing Spotify playlist to one of yours; the songs it has now count as known, so only
    // later ones are put over.
    suspend fun linkExisting(theirs: SpotifyLibrary.Theirs, where: String, target: String): Boolean =
        withContext(Dispatchers.IO) {
            val pass = SpotifyHanded.pass.value ?: return@withContext false
            // If the songs cannot be fetched, nothing is linked and false is returned.
            val songs = runCatching { SpotifyLibrary.songs(theirs.id, pass) }.getOrNull()
                ?: return@withContext false
            link(theirs.id, theirs.name, where, target, songs)
            true
        }

    // For every link not looked at for more than a day, finds the songs new on Spotify and puts
    // them into the linked one. Songs that cannot be found are dropped and only counted in the log.
    suspend fun catchUp() = withContext(Dispatchers.IO) {
        val pass = SpotifyHanded.pass.value ?: return@withContext
        // DAY is 86,400,000 ms, so a link last looked at 25 hours ago is due and one looked at 23
        // hours ago is not. The test is strict, so exactly one day is not yet due.
        val due = links.value.filter { System.currentTimeMillis() - it.at > DAY }
        // The flag is claimed only when there is work. A second call made while one runs returns
        // at once instead of waiting, and the finally below releases the flag.
        if (due.isEmpty() || !running.compareAndSet(false, true)) return@withContext
        try {
            for (l in due) {
                // A failed fetch skips this link and leaves its at unchanged, so it stays due next
                // time.
                val songs = runCatching { SpotifyLibrary.songs(l.spotify, pass) }.getOrNull() ?: continue
                val fresh = songs.filter { key(it.title, it.artist) !in l.known }
                val missed = HashSet<String>()
                if (fresh.isNotEmpty()) {
                    // found is read by position: slot i stands for fresh[i], and a null slot is a
                    // song that could not be matched.
                    val found = Import.match(fresh)
                    // Here the found songs are added in one call whose outcome is not checked.
                    // missed stays empty, so every song, found or not, becomes known.
                    if (l.where == "here") HereLists.add(l.target, found.filterNotNull())
                    else found.forEachIndexed { i, s ->
                        if (s == null) return@forEachIndexed
                        val put = when (l.where) {
                            "youtube" -> TubeAccount.addTo(
                                TubeAlbum("https://music.youtube.com/playlist?list=${l.target}", l.name, "", null), s)
                            else -> Server.addTo(l.target, s)
                        }
                        // Only songs that were matched but refused by the target are remembered;
                        // unmatched ones are not.
                        if (!put) missed += key(fresh[i].title, fresh[i].artist)
                    }
                    Log.d("in step: ${l.name}, ${fresh.size} new on spotify, " +
                        "${found.count { it != null }} found, ${missed.size} not put in")
                }
                // Songs that were found but could not be put in stay unknown, so the next
                // catch-up tries them again.
                val seen = songs.map { key(it.title, it.artist) }.filterNot { it in missed }
                // The current list is mapped instead of replacing l, so a link removed during the
                // run stays removed. known only grows, by union with seen.
                links.update { all -> all.map {
                    if (it.where == l.where && it.target == l.target)
                        it.copy(known = it.known + seen, at = System.currentTimeMillis()) else it
                } }
                // Saving after each link keeps the links already done if the run stops partway.
                save()
            }
        } finally { running.set(false) }
    }
}
