/*
 * Shows the saved curation if the file parses, then rebuilds it from the library.
 */
package app.ink.music

import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

/** show the last saved curation right away, then rebuild it */
suspend fun CoroutineScope.start(library: List<Song>) {
    // A missing or malformed file gives null, so nothing is shown and make receives null.
    val kept = runCatching { JSONObject(Discover.file.readText()) }.getOrNull()
    if (kept != null) Discover.show(kept)
    runCatching { Discover.make(library, kept) }.onFailure { Log.d("discover: $it") }
}
