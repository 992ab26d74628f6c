/*
 * Pairs two devices by exchanging public keys as Base64 SPKI text, which both sides check by
 * comparing a six-digit code hashed from the key. A pairing link carries that code, a port and
 * hosts, and read parses it back. One agreement between the key pairs is hashed under two labels:
 * one gives the handover secret used by seal and open, the other gives the kept value.
 */
package app.ink.music

import java.security.KeyPair
import java.security.PublicKey

object Handover {
    const val SERVICE = "_inkmusic._tcp"

    fun keys(): KeyPair = ecKeys()

    fun encode(k: PublicKey): String = b64(spki(k))
    fun decode(s: String): PublicKey = publicKey(unb64(s))

    /** Six digits taken from the SHA-256 of the key's SPKI encoding, shown as "123 456". */
    fun code(key: PublicKey): String {
        val h = sha256(spki(key))
        // Reads the first four hash bytes as an unsigned big-endian number. For example, bytes 00
        // 0F 42 41 give 1000001, which leaves remainder 1 and is shown as "000 001".
        val n = ((h[0].toLong() and 0xFF) shl 24 or ((h[1].toLong() and 0xFF) shl 16) or
                ((h[2].toLong() and 0xFF) shl 8) or (h[3].toLong() and 0xFF)) % 1_000_000
        return n.toString().padStart(6, '0').let { "${it.take(3)} ${it.drop(3)}" }
    }

    /** Puts the code's digits, the port and the hosts into one pairing URL. */
    fun link(code: String, port: Int, hosts: List<String>): String =
        "https://app.example/pair#${code.filter(Char::isDigit)}/$port/${hosts.joinToString(",")}"

    data class Link(val code: String, val port: Int, val hosts: List<String>)

    /** Parses code, port and hosts back out of a pairing link; returns null if any part is malformed
     *  or no usable host is left. */
    fun read(text: String): Link? {
        val t = text.trim()
        /**
         * Accepts links containing "/pair#" and also text containing "#pair/". Any other text
         * gives an empty body, so read returns null below.
         */
        val body = if ("/pair#" in t) t.substringAfter("/pair#") else t.substringAfter("#pair/", "")
        val bits = body.split("/")
        val code = bits.getOrNull(0)?.takeIf { it.length == 6 && it.all(Char::isDigit) } ?: return null
        val port = bits.getOrNull(1)?.toIntOrNull()?.takeIf { it in 1..65535 } ?: return null
        /**
         * Keeps only hosts made of digits and dots, so a host name with letters is silently
         * dropped.
         */
        val hosts = bits.getOrNull(2).orEmpty().split(",").filter { it.isNotEmpty() && it.all { c -> c.isDigit() || c == '.' } }
        if (hosts.isEmpty()) return null
        return Link(code, port, hosts)
    }

    /** Derived from the shared agreement under its own label, so it differs from the handover secret. */
    fun kept(mine: KeyPair, theirs: PublicKey): String =
        b64(sha256(agree(mine, theirs) + "ink music sync".encodeToByteArray()))

    private fun secret(mine: KeyPair, theirs: PublicKey): ByteArray =
        sha256(agree(mine, theirs) + "ink music handover".encodeToByteArray())

    fun seal(mine: KeyPair, theirs: PublicKey, text: String): Pair<String, String> {
        // Each call draws a fresh 12-byte IV and returns it in Base64 next to the sealed data, so
        // open can use it.
        val iv = randomBytes(12)
        return b64(iv) to b64(gcmSeal(secret(mine, theirs), iv, text.encodeToByteArray()))
    }

    fun open(mine: KeyPair, theirs: PublicKey, iv: String, data: String): String =
        gcmOpen(secret(mine, theirs), unb64(iv), unb64(data)).decodeToString()
}
