/*
 * Holds followed lists in a state flow loaded once from a JSON file, rewrites the file after each
 * change, and sends changes to the account in the background when one is available, though the
 * file stays what is shown.
 */
package app.ink.music

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject
import java.io.File

/**
 * Lists that the Library follows, kept in a file under Home.
 *
 * When signed in, following or dropping a list is also sent to the account.
 * Either way this file is the list the app shows.
 */
object FollowedLists {

    private val file = File(Home.dir, "followed-lists.json")
    /**
     * SupervisorJob stops one failed account call from cancelling later ones.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    val lists = MutableStateFlow(read())

    /**
     * One entry lacking url or title fails the whole read, giving an empty list.
     */
    private fun read(): List<TubeAlbum> = runCatching {
        val a = JSONArray(readText(file))
        (0 until a.length()).map { a.getJSONObject(it) }.map {
            TubeAlbum(
                it.getString("url"), it.getString("title"),
                it.optString("artist"), it.optString("art").ifEmpty { null },
            )
        }
    }.getOrDefault(emptyList())

    private fun keep() = runCatching {
        // Null art is stored as an empty string, and write failures are dropped.
        Home.write(file, JSONArray(lists.value.map {
            JSONObject().put("url", it.url).put("title", it.title)
                .put("artist", it.artist).put("art", it.art ?: "")
        }).toString())
    }

    /** The id for a list, as the account gives it. */
    internal fun idOf(a: TubeAlbum): String = TubeAccount.listId(a)

    /**
     * Matches by account id, not by equality.
     */
    fun follows(a: TubeAlbum): Boolean = lists.value.any { idOf(it) == idOf(a) }

    /** Follow or drop a list. Follows go to the account when signed in. */
    fun set(a: TubeAlbum, on: Boolean) {
        val without = lists.value.filter { idOf(it) != idOf(a) }
        // Removing matches first avoids duplicates and puts a new follow in front, so following B
        // in [A, B] gives [B, A].
        lists.value = if (on) listOf(a) + without else without
        keep()

        // Signed in, the change is also saved onto the YouTube Music account
        // and the answer is logged.
        val tube = TubeAccount.tube() ?: return
        scope.launch {
            // A false answer leaves the local change in place.
            val saved = tube.save(idOf(a), on)
            Log.d("followed list ${if (on) "saved to" else "taken from"} youtube music: " +
                if (saved) "yes" else "it said no")
        }
    }
}
