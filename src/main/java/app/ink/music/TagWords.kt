/*
 * Extracts unsynchronised lyrics text from the start of an audio stream, either from an ID3v2 tag
 * or from a FLAC metadata chain, chosen by the first four bytes. read dispatches to id3 or flac,
 * which walk frames or blocks in order, use skip to pass over the ones not wanted, and return at
 * the first lyrics field found. Unknown formats, streams without lyrics and any read failure all
 * yield an empty string.
 */
package app.ink.music

import java.io.DataInputStream
import java.io.EOFException
import java.io.InputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder

object TagWords {
    /**
     * Exceptions thrown below, such as the EOFException from readFully or skip, are caught here
     * and turn into an empty string.
     */
    fun read(input: InputStream): String = runCatching {
        val d = DataInputStream(input)
        val head = ByteArray(4).also { d.readFully(it) }
        when {
            // head[3] is the ID3 major version, which decides the frame header layout used in id3.
            head[0] == 'I'.code.toByte() && head[1] == 'D'.code.toByte() && head[2] == '3'.code.toByte() -> id3(d, head[3].toInt())
            String(head, Charsets.ISO_8859_1) == "fLaC" -> flac(d)
            else -> ""
        }
    }.getOrDefault("")

    private fun id3(d: DataInputStream, version: Int): String {
        // revision and flags
        d.readByte()
        d.readByte()
        // Tag size is a 28-bit syncsafe count, and left tracks how much of it is still unread.
        var left = syncsafe(d.readInt())
        val wide = version >= 3
        // Stops once too few bytes remain for another frame header: 10 bytes with a four-character
        // id from version 3 on, 6 bytes with a three-character id before that.
        while (left > if (wide) 10 else 6) {
            val id = String(ByteArray(if (wide) 4 else 3).also { d.readFully(it) }, Charsets.ISO_8859_1)
            // A zero first id byte marks padding, so no frames follow.
            if (id[0] == 0.toChar()) return ""
            val size = if (wide) {
                val raw = d.readInt()
                // Only version 4 stores frame sizes syncsafe; version 3 uses a plain 32-bit count
                // and version 2 a 24-bit big-endian one.
                if (version >= 4) syncsafe(raw) else raw
            } else (d.readUnsignedByte() shl 16) or (d.readUnsignedByte() shl 8) or d.readUnsignedByte()
            if (wide) d.readShort()
            left -= (if (wide) 10 else 6) + size
            if (size <= 0 || left < 0) return ""
            // The frame holds an encoding byte, a three-byte language, a zero-terminated
            // descriptor from index 4, then the lyrics. The terminator is two zero bytes for
            // encodings 1 and 2 and one otherwise; UTF-8 with an empty descriptor stops at i = 4,
            // so text starts at 5.
            if (id == "USLT" || id == "ULT") {
                val b = ByteArray(size).also { d.readFully(it) }
                val cs = when (b[0].toInt()) {
                    1 -> Charsets.UTF_16
                    2 -> Charsets.UTF_16BE
                    3 -> Charsets.UTF_8
                    else -> Charsets.ISO_8859_1
                }
                val two = b[0].toInt() == 1 || b[0].toInt() == 2
                var i = 4; val step = if (two) 2 else 1
                while (i + step - 1 < b.size && !(b[i].toInt() == 0 && b[i + step - 1].toInt() == 0)) i += step
                i += step
                return if (i < b.size) String(b, i, b.size - i, cs).trimEnd('\u0000').trim() else ""
            }
            skip(d, size.toLong())
        }
        return ""
    }

    private fun flac(d: DataInputStream): String {
        while (true) {
            val h = d.readInt()
            // Bit 31 flags the final block, the next seven bits give its type and the low 24 bits
            // its length.
            val last = h ushr 31 == 1
            val type = (h ushr 24) and 0x7f
            val len = h and 0x00ffffff
            // Type 4 is the Vorbis comment block, whose length fields are little-endian, unlike
            // the big-endian block header.
            if (type == 4) {
                val b = ByteArray(len).also { d.readFully(it) }
                val buf = ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN)
                // Skips the vendor string, whose length sits at offset 0, plus those 4 length
                // bytes; the comment count follows.
                buf.position(4 + buf.getInt(0)) // vendor
                repeat(buf.getInt()) {
                    val n = buf.getInt()
                    val kv = String(b, buf.position(), n, Charsets.UTF_8); buf.position(buf.position() + n)
                    // Keys compare case-insensitively, and the first LYRICS or UNSYNCEDLYRICS
                    // entry wins.
                    val k = kv.substringBefore('=').uppercase()
                    if (k == "LYRICS" || k == "UNSYNCEDLYRICS") return kv.substringAfter('=').trim()
                }
                return ""
            }
            skip(d, len.toLong())
            if (last) return ""
        }
    }

    /**
     * Keeps the low seven bits of each byte, so bytes 00 00 02 01 give 2·128 + 1 = 257.
     */
    private fun syncsafe(n: Int) =
        ((n shr 24) and 127 shl 21) or ((n shr 16) and 127 shl 14) or ((n shr 8) and 127 shl 7) or (n and 127)

    private fun skip(d: InputStream, n: Long) {
        var left = n
        while (left > 0) {
            // skip may advance fewer bytes or none; after none, a single read either makes
            // progress or hits end of stream and throws.
            val s = d.skip(left)
            if (s <= 0) { if (d.read() < 0) throw EOFException(); left-- } else left -= s
        }
    }
}
