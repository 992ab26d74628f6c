/*
 * Checks URLs against a host set that other threads may replace at any time.
 */
package app.ink.music

/** Hosts whose URLs are held back; a URL matches a host itself or any of its subdomains. */
object HeldBack {
    @Volatile
    var hosts: Set<String> = emptySet()

    fun held(url: String): Boolean {
        val h = hosts
        if (h.isEmpty()) return false
        val host = url.substringAfter("://").substringBefore('/').substringBefore('?')
            .substringAfterLast('@').substringBefore(':').lowercase()
        return h.any { host == it || host.endsWith(".$it") }
    }
}
