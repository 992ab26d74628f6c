/*
 * Holds the search box text and a list of recent searches, loaded once from a JSON array file when
 * this object is first used and rewritten after every kept search.
 */
package app.ink.music

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.flow.MutableStateFlow
import org.json.JSONArray
import java.io.File

/** Recent searches, kept in searches.json on this machine. */
object Finding {
    val asked = MutableStateFlow<Int>(0)

    var query by mutableStateOf("")

    private val file = File(Home.dir, "searches.json")
    // an unreadable or missing file starts with no recent searches
    val recent = MutableStateFlow(
        runCatching {
            val a = JSONArray(file.readText())
            (0 until a.length()).map { a.getString(it) }
        }.getOrDefault(emptyList()),
    )

    /** Puts q first among the recent searches, without case-insensitive repeats, keeps at most 8 and saves them. */
    fun keep(q: String) {
        val t = q.trim()
        // Queries shorter than two characters after trimming are neither listed nor saved.
        if (t.length < 2) return
        // For example, keeping "rock" when the list is [Rock, jazz] gives [rock, jazz].
        recent.value = (listOf(t) + recent.value.filterNot { it.equals(t, true) }).take(8)
        // A failed write is ignored, so the list in memory can differ from the file.
        runCatching { Home.write(file, JSONArray(recent.value).toString()) }
    }

    fun forget() { recent.value = emptyList(); file.delete() }
}
