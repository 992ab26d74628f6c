/*
 * One web request and its Reply: the method, headers and body given, the status code and body as
 * the server sent them (an error status is a Reply, not a throw; a failed connection throws).
 * Redirects are followed only up to maxHops, so a 3xx Reply means the cap was reached.
 */
package app.ink.music

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLDecoder
import java.net.URLEncoder

fun http(
    url: String,
    method: String = "GET",
    headers: Map<String, String> = emptyMap(),
    body: ByteArray? = null,
    connectTimeout: Int = 10_000,
    readTimeout: Int = 20_000,
    maxHops: Int = 0,
): Reply {
    var at = URL(url)
    var hops = 0
    while (true) {
        val c = at.openConnection() as HttpURLConnection
        c.instanceFollowRedirects = false
        c.requestMethod = method
        c.connectTimeout = connectTimeout
        c.readTimeout = readTimeout
        headers.forEach { (k, v) -> c.setRequestProperty(k, v) }
        if (body != null) {
            c.doOutput = true
            c.outputStream.use { it.write(body) }
        }
        val code = c.responseCode
        val got = c.headerFields.filterKeys { it != null }.mapKeys { it.key.lowercase() }.mapValues { it.value.firstOrNull() ?: "" }
        val where = got["location"]
        if (code in 300..399 && where != null && hops < maxHops) {
            c.disconnect()
            at = URL(at, where)
            hops++
            continue
        }
        val bytes = (if (code >= 400) c.errorStream else c.inputStream)?.use { it.readBytes() } ?: ByteArray(0)
        c.disconnect()
        return Reply(code, bytes, got)
    }
}

fun urlEncode(s: String): String = URLEncoder.encode(s, "UTF-8")

fun String.urlDecode(): String = URLDecoder.decode(this, "UTF-8")
