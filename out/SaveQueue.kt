/*
 * sends a savePlayQueue request and reads the whole reply, then drops it.
 */
package app.ink.music

import java.net.HttpURLConnection
import java.net.URL

/** sends the play queue to the server. silent on failure */
fun saveQueue(a: Server.Account, params: List<Pair<String, Any>>) {
    // bad urls, timeouts and errors are swallowed, and disconnect runs even when reading throws.
    runCatching { (URL(Server.url(a, "savePlayQueue", *params.toTypedArray(), c = "inkmusic-desktop")).openConnection() as HttpURLConnection).run { connectTimeout = 10000; readTimeout = 15000; setRequestProperty("User-Agent", "ink music (desktop)"); try { inputStream.readBytes() } finally { disconnect() } } }
}
