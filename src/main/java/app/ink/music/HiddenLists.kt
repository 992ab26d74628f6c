/*
 * Keeps the hidden list ids as observable in-memory state and writes the whole set back to a JSON
 * file on every change.
 */
package app.ink.music

import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import org.json.JSONArray

/** Ids of hidden YouTube lists, kept as a JSON array in a file next to the app's other data. */
object HiddenLists {
    private val file get() = File(Home.dir, "youtube-hidden.json")
    /**
     * A missing or unparseable file leaves the set empty on first load.
     */
    val ids = MutableStateFlow(
        runCatching {
            val a = JSONArray(file.readText())
            (0 until a.length()).map { a.getString(it) }.toSet()
        }.getOrDefault(emptySet()),
    )
    val shown = MutableStateFlow(false)   // whether the hidden ones are shown too
    fun set(id: String, hidden: Boolean) {
        ids.value = if (hidden) ids.value + id else ids.value - id
        // A failed write is ignored, so memory and file can differ.
        runCatching { file.writeText(JSONArray(ids.value.toList()).toString()) }
    }
}
