/*
 * Wraps one server request on the IO dispatcher, where success means a reply whose status field
 * equals ok.
 */
package app.ink.music

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** Runs an [ask], refreshes the playlist state, reports success. */
internal suspend fun change(ask: (Server.Account) -> JSONObject?): Boolean = withContext(Dispatchers.IO) {
    val a = Server._account.value ?: return@withContext false
    // Exceptions and null replies both count as failure.
    val ok = runCatching { ask(a)?.optString("status") == "ok" }.getOrDefault(false)
    if (ok) Server.readPlaylists()
    ok
}
