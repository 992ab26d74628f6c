/*
 * Holds a reply's status code and raw body; header lookups expect lower-cased map keys.
 */
package app.ink.music

class Reply(val code: Int, val body: ByteArray, private val headers: Map<String, String>) {
    /** The body decoded as UTF-8. */
    val text get() = body.decodeToString()
    /** One header, looked up by its lower-cased name. */
    fun header(name: String) = headers[name.lowercase()]
}
